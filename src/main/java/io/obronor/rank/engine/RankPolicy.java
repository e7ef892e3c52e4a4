/*
 * Turns a raw nested map into an immutable ranking policy and exposes its layers to the scoring
 * code. parse reads the top-level keys in a fixed order and hands each rule to a helper. Each
 * helper rejects unknown keys and out-of-range values with an InvalidPolicyException that names
 * the dotted path, such as policy.boosts[2].label. Boosts are parsed before fair_share, because
 * the quota must name a boost id that is already declared. After construction, checkUniqueIds
 * rejects duplicate ids. At request time, requiredParams and checkParams compare the supplied
 * parameters against every parameter the rules read.
 */
package io.obronor.rank.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The ranking policy: the full declarative vocabulary, parsed and bounds-checked.
 *
 * <p>The layers:
 *
 * <ol>
 *   <li><b>relevance</b> — the retrieval score, optionally max-normalized.</li>
 *   <li><b>filters</b> — named rules whose conditions select the rows that stay.</li>
 *   <li><b>fit</b> — a soft preference: weighted conditions or a graded score field.</li>
 *   <li><b>boosts</b> — qualities added to the score. Each is capped, every boost carries a
 *       label, and a total ceiling bounds how far anything can move.
 *   </li>
 *   <li><b>labels</b> — disclosure labels naming the quality that earned a candidate its place.</li>
 * </ol>
 *
 * <p>Every rule carries an {@code id}, and ids must be unique within their kind.
 *
 * <p>Unknown fields are rejected everywhere, so a misspelt key fails the policy instead of being
 * silently ignored.
 */
public final class RankPolicy {

    /**
     * Upper bound for each of the three component weights and for a single fit feature's weight.
     */
    public static final double MAX_WEIGHT = 10.0;
    /**
     * Ceiling on one boost: a flat amount and an amount_from cap are both held to 0..1.
     */
    public static final double MAX_RULE_BOOST = 1.0;
    /**
     * Upper bound accepted for max_total_boost, which itself defaults to 1.0 when absent.
     */
    public static final double MAX_TOTAL_BOOST = 2.0;
    /**
     * Largest fair_share or diversity window, and also the largest diversity max_per_value.
     */
    public static final int MAX_WINDOW = 1000;
    /**
     * Longest list accepted for fit features, filters, boosts, labels or diversity rules.
     */
    public static final int MAX_RULES = 64;
    /**
     * Longest all or when array accepted on one rule.
     */
    public static final int MAX_CONDITIONS = 16;

    /**
     * Matched case-insensitively from the source string. NONE takes no scale or field,
     * ROAD_DISTANCE takes no field, and GEO_DISTANCE and FIELD require one.
     */
    public enum NearnessSource { NONE, ROAD_DISTANCE, GEO_DISTANCE, FIELD }

    public enum Decay { EXPONENTIAL, RECIPROCAL, LINEAR }

    /**
     * When the weights object is absent, or when one of its keys is absent, the values default to
     * relevance 1.0, nearness 1.0 and fit 0.0; each value lies in 0..MAX_WEIGHT.
     */
    public record Weights(double relevance, double nearness, double fit) {}

    /**
     * With no nearness object this is source NONE, exponential decay, scale 1.0, no field or
     * origin, missing 0.0 and round_cost true.
     */
    public record Nearness(
        NearnessSource source,
        Decay decay,
        double scale,
        String field,
        String originParam,
        double missing,
        boolean roundCost) {}

    /** A fit feature is a {@link Condition} or a graded {@code score_field}, never both. */
    public record FitFeature(
        String id, double weight, Condition condition,
        String scoreField, double scale, double missing, String requiresParam) {}

    /**
     * The conditions come from the all array, which must be non-empty and at most MAX_CONDITIONS
     * long.
     */
    public record Filter(String id, List<Condition> conditions) {}

    /**
     * A flat boost has amount set, amountField null and amountCap equal to amount. A derived boost
     * has amount NaN and carries amount_from's field, scale (-10..10, default 1), offset
     * (-1e6..1e6, default 0) and cap.
     */
    public record Boost(
        String id,
        List<Condition> when,
        double amount,
        // Present instead of a flat amount when the boost scales with a signal the row carries.
        String amountField,
        double amountScale,
        double amountOffset,
        double amountCap,
        String label,
        String labelDetailField) {}

    /**
     * As with a boost, the when list must be non-empty and the label is at most 128 characters.
     */
    public record LabelRule(String id, List<Condition> when, String label, String labelDetailField) {}

    /** A quota on how many candidates of one boost class may sit inside the window. */
    public record FairShare(String boostClass, double maxShare, int window) {
        /** The most {@code boostClass} candidates allowed inside {@code window}. */
        public int cap() {
            // The 1e-9 nudge guards against products that land just below a whole number. Window
            // 100 with max_share 0.29 gives 28.999999999999996 in binary floating point, which
            // floors to 28 alone but to 29 with the nudge. Window 10 with max_share 0.25 gives
            // 2.5, so the cap is 2.
            return (int) Math.floor(window * maxShare + 1e-9);
        }
    }

    /**
     * Each of max_per_value and window lies in 1..MAX_WINDOW, and field is required.
     */
    public record Diversity(String id, String field, int maxPerValue, int window) {}

    /**
     * Price and discount tiers. A policy may declare them, but one that enables them is rejected,
     * since the engine does not apply them.
     */
    public record Pricing(boolean enabled, String quantityParam, List<PricingTier> tiers) {}

    /**
     * discount_pct lies in 0..100, and min_quantity must rise strictly from one tier to the next.
     */
    public record PricingTier(int minQuantity, double discountPct) {}


    private final String description;
    private final Weights weights;
    private final boolean normalizeRelevance;
    private final Nearness nearness;
    private final List<FitFeature> fit;
    private final double fitMissing;
    private final List<Filter> filters;
    private final List<Boost> boosts;
    private final double maxTotalBoost;
    private final List<LabelRule> labels;
    private final FairShare fairShare;
    private final List<Diversity> diversity;
    private final Pricing pricing;
    /**
     * Deep copy of the top-level input map, with defaults left unfilled; it backs source() and
     * hash().
     */
    private final Map<String, Object> source;

    private RankPolicy(
        String description, Weights weights, boolean normalizeRelevance, Nearness nearness,
        List<FitFeature> fit, double fitMissing, List<Filter> filters, List<Boost> boosts,
        double maxTotalBoost, List<LabelRule> labels, FairShare fairShare,
        List<Diversity> diversity, Pricing pricing, Map<String, Object> source) {
        this.description = description;
        this.weights = weights;
        this.normalizeRelevance = normalizeRelevance;
        this.nearness = nearness;
        // List.copyOf yields unmodifiable lists, so the list getters return these fields directly;
        // it also throws on a null element.
        this.fit = List.copyOf(fit);
        this.fitMissing = fitMissing;
        this.filters = List.copyOf(filters);
        this.boosts = List.copyOf(boosts);
        this.maxTotalBoost = maxTotalBoost;
        this.labels = List.copyOf(labels);
        this.fairShare = fairShare;
        this.diversity = List.copyOf(diversity);
        this.pricing = pricing;
        // Stored as given; parse passes a fresh deep copy here.
        this.source = source;
    }

    /**
     * The only keys accepted at the top level; any other key fails allowOnly.
     */
    private static final Set<String> TOP_KEYS = Set.of(
        "description", "weights", "relevance", "nearness", "fit", "filters", "boosts",
        "max_total_boost", "labels", "fair_share", "diversity", "pricing");

    public static RankPolicy parse(Map<String, Object> raw) {
        String p = "policy";
        // A null map is rejected here with its own message, before the object check runs.
        if (raw == null) throw new InvalidPolicyException(p, "is required");
        Map<String, Object> map = PolicyReader.object(raw, p);
        PolicyReader.allowOnly(map, p, TOP_KEYS);

        String description = PolicyReader.optionalString(map, "description", p);
        // The length is counted in Java chars, so 1024 is a limit on UTF-16 units.
        if (description != null && description.length() > 1024) {
            throw new InvalidPolicyException(p + ".description", "must be at most 1024 characters");
        }

        Weights weights;
        Map<String, Object> w = PolicyReader.optionalObject(map, "weights", p);
        if (w == null) {
            weights = new Weights(1.0, 1.0, 0.0);
        } else {
            PolicyReader.allowOnly(w, p + ".weights", Set.of("relevance", "nearness", "fit"));
            weights = new Weights(
                PolicyReader.boundedNumber(w, "relevance", p + ".weights", 0.0, MAX_WEIGHT, 1.0),
                PolicyReader.boundedNumber(w, "nearness", p + ".weights", 0.0, MAX_WEIGHT, 1.0),
                PolicyReader.boundedNumber(w, "fit", p + ".weights", 0.0, MAX_WEIGHT, 0.0));
        }

        // Normalization is on unless the policy asks for none. An absent relevance object, an
        // empty one, or normalize "max" all yield true; only "none" yields false.
        boolean normalize = true;
        Map<String, Object> rel = PolicyReader.optionalObject(map, "relevance", p);
        if (rel != null) {
            PolicyReader.allowOnly(rel, p + ".relevance", Set.of("normalize"));
            String n = PolicyReader.optionalString(rel, "normalize", p + ".relevance");
            if (n != null && !n.equals("max") && !n.equals("none")) {
                throw new InvalidPolicyException(p + ".relevance.normalize",
                    "must be [max] or [none], got [" + n + "]");
            }
            normalize = n == null || n.equals("max");
        }

        Nearness nearness = parseNearness(PolicyReader.optionalObject(map, "nearness", p), p + ".nearness");

        Map<String, Object> fitMap = PolicyReader.optionalObject(map, "fit", p);
        List<FitFeature> fit = new ArrayList<>();
        double fitMissing = 0.0;
        // Without a fit object there are no features, and fitMissing stays 0.0.
        if (fitMap != null) {
            PolicyReader.allowOnly(fitMap, p + ".fit", Set.of("features", "missing"));
            fitMissing = PolicyReader.boundedNumber(fitMap, "missing", p + ".fit", 0.0, 1.0, 0.0);
            List<Object> features = PolicyReader.optionalList(fitMap, "features", p + ".fit", MAX_RULES);
            for (int i = 0; i < features.size(); i++) {
                fit.add(parseFeature(features.get(i), p + ".fit.features[" + i + "]"));
            }
        }

        List<Filter> filters = new ArrayList<>();
        List<Object> rawFilters = PolicyReader.optionalList(map, "filters", p, MAX_RULES);
        for (int i = 0; i < rawFilters.size(); i++) {
            String path = p + ".filters[" + i + "]";
            Map<String, Object> f = PolicyReader.object(rawFilters.get(i), path);
            PolicyReader.allowOnly(f, path, Set.of("id", "all"));
            // Each filter takes only an id and a non-empty all list.
            filters.add(new Filter(PolicyReader.ruleId(f, path), conditions(f, "all", path, true)));
        }

        // Defaults to 1.0 when absent and must lie in 0..MAX_TOTAL_BOOST.
        double maxTotalBoost = PolicyReader.boundedNumber(map, "max_total_boost", p, 0.0, MAX_TOTAL_BOOST, 1.0);

        List<Boost> boosts = new ArrayList<>();
        List<Object> rawBoosts = PolicyReader.optionalList(map, "boosts", p, MAX_RULES);
        for (int i = 0; i < rawBoosts.size(); i++) {
            boosts.add(parseBoost(rawBoosts.get(i), p + ".boosts[" + i + "]"));
        }

        List<LabelRule> labels = new ArrayList<>();
        List<Object> rawLabels = PolicyReader.optionalList(map, "labels", p, MAX_RULES);
        for (int i = 0; i < rawLabels.size(); i++) {
            String path = p + ".labels[" + i + "]";
            Map<String, Object> l = PolicyReader.object(rawLabels.get(i), path);
            PolicyReader.allowOnly(l, path, Set.of("id", "when", "label", "label_detail_field"));
            labels.add(new LabelRule(PolicyReader.ruleId(l, path),
                conditions(l, "when", path, true),
                label(l, path),
                PolicyReader.fieldPath(l, "label_detail_field", path, false)));
        }

        FairShare fairShare = null;
        Map<String, Object> fs = PolicyReader.optionalObject(map, "fair_share", p);
        if (fs != null) {
            PolicyReader.allowOnly(fs, p + ".fair_share", Set.of("class", "max_share", "window"));
            String cls = PolicyReader.requiredString(fs, "class", p + ".fair_share");
            // Checked against boost ids only, so a class naming a filter or label id fails. With
            // boosts "local" and "promo", class "promo" passes and class "premium" fails.
            if (boosts.stream().noneMatch(b -> b.id().equals(cls))) {
                throw new InvalidPolicyException(p + ".fair_share.class",
                    "must name a boost rule id; no boost [" + cls + "] is declared");
            }
            // Both max_share and window are given null as their default, unlike most bounded
            // values here. max_share lies in 0..1 and window in 1..MAX_WINDOW.
            fairShare = new FairShare(cls,
                PolicyReader.boundedNumber(fs, "max_share", p + ".fair_share", 0.0, 1.0, null),
                PolicyReader.boundedInt(fs, "window", p + ".fair_share", 1, MAX_WINDOW, null));
        }

        List<Diversity> diversity = new ArrayList<>();
        List<Object> rawDiv = PolicyReader.optionalList(map, "diversity", p, MAX_RULES);
        for (int i = 0; i < rawDiv.size(); i++) {
            String path = p + ".diversity[" + i + "]";
            Map<String, Object> d = PolicyReader.object(rawDiv.get(i), path);
            PolicyReader.allowOnly(d, path, Set.of("id", "field", "max_per_value", "window"));
            // field is read with its required flag set, so a diversity rule cannot omit it.
            diversity.add(new Diversity(PolicyReader.ruleId(d, path),
                PolicyReader.fieldPath(d, "field", path, true),
                PolicyReader.boundedInt(d, "max_per_value", path, 1, MAX_WINDOW, null),
                PolicyReader.boundedInt(d, "window", path, 1, MAX_WINDOW, null)));
        }

        Pricing pricing = parsePricing(PolicyReader.optionalObject(map, "pricing", p), p + ".pricing");

        RankPolicy policy = new RankPolicy(description, weights, normalize, nearness, fit, fitMissing,
            filters, boosts, maxTotalBoost, labels, fairShare, diversity, pricing, Canonical.deepCopy(map));
        // Runs after construction so it can read the copied lists. A duplicate aborts parse, so
        // the policy is never returned.
        policy.checkUniqueIds();
        return policy;
    }

    /**
     * Every rule a ranking names must be distinguishable in an audit. Reject the policy that would
     * make two rules answer to one id.
     */
    private void checkUniqueIds() {
        // Prefixing each id with its kind lets different kinds share an id: filter "local" and
        // boost "local" coexist. Two boosts named "local" both produce "boost:local", and the
        // second fails seen.add.
        Set<String> seen = new HashSet<>();
        List<String> ids = new ArrayList<>();
        filters.forEach(f -> ids.add("filter:" + f.id()));
        boosts.forEach(b -> ids.add("boost:" + b.id()));
        labels.forEach(l -> ids.add("label:" + l.id()));
        diversity.forEach(d -> ids.add("diversity:" + d.id()));
        fit.forEach(f -> ids.add("fit:" + f.id()));
        for (String id : ids) {
            if (!seen.add(id)) {
                throw new InvalidPolicyException("policy",
                    "duplicate rule id [" + id + "]: every rule must be distinguishable in an audit");
            }
        }
    }

    private static Nearness parseNearness(Map<String, Object> n, String path) {
        // An absent nearness object is not an error; it yields the NONE defaults.
        if (n == null) return new Nearness(NearnessSource.NONE, Decay.EXPONENTIAL, 1.0, null, null, 0.0, true);
        PolicyReader.allowOnly(n, path,
            Set.of("source", "decay", "scale", "field", "origin_param", "missing", "round_cost"));
        String s = PolicyReader.requiredString(n, "source", path);
        NearnessSource source;
        try {
            // "geo_distance" becomes GEO_DISTANCE. An unknown name makes valueOf throw, and that
            // is rethrown with the list of allowed names.
            source = NearnessSource.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new InvalidPolicyException(path + ".source",
                "must be one of [none, road_distance, geo_distance, field], got [" + s + "]");
        }
        String d = PolicyReader.optionalString(n, "decay", path);
        Decay decay = Decay.EXPONENTIAL;
        if (d != null) {
            try {
                decay = Decay.valueOf(d.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new InvalidPolicyException(path + ".decay",
                    "must be one of [exponential, reciprocal, linear], got [" + d + "]");
            }
        }
        // For source none the scale key is not read and 1.0 is used. Other sources bound it to
        // 1e-9..1e12, so zero and negative scales are rejected.
        double scale = source == NearnessSource.NONE ? 1.0
            : PolicyReader.boundedNumber(n, "scale", path, 1e-9, 1e12, null);
        // The last argument marks field as required for the geo_distance and field sources.
        String field = PolicyReader.fieldPath(n, "field", path,
            source == NearnessSource.GEO_DISTANCE || source == NearnessSource.FIELD);
        // none and road_distance take no field, so supplying one is an error rather than being
        // dropped.
        if (field != null && (source == NearnessSource.NONE || source == NearnessSource.ROAD_DISTANCE)) {
            throw new InvalidPolicyException(path + ".field", "has no meaning for source [" + s + "]");
        }
        String origin = PolicyReader.optionalString(n, "origin_param", path);
        if (origin != null && source != NearnessSource.GEO_DISTANCE) {
            throw new InvalidPolicyException(path + ".origin_param", "only applies to source [geo_distance]");
        }
        // Geo distance always has an origin parameter name. When none is given it is "origin",
        // which requiredParams then lists.
        if (source == NearnessSource.GEO_DISTANCE && origin == null) origin = "origin";
        return new Nearness(source, decay, scale, field, origin,
            PolicyReader.boundedNumber(n, "missing", path, 0.0, 1.0, 0.0),
            PolicyReader.optionalBoolean(n, "round_cost", path, true));
    }

    private static FitFeature parseFeature(Object raw, String path) {
        Map<String, Object> f = PolicyReader.object(raw, path);
        PolicyReader.allowOnly(f, path, Set.of("id", "weight", "field", "op", "value", "param",
            "if_missing", "score_field", "scale", "missing", "requires_param"));
        String id = PolicyReader.ruleId(f, path);
        // The 1e-9 lower bound means a zero weight is rejected; the default is 1.0.
        double weight = PolicyReader.boundedNumber(f, "weight", path, 1e-9, MAX_WEIGHT, 1.0);
        String scoreField = PolicyReader.fieldPath(f, "score_field", path, false);
        String requiresParam = PolicyReader.optionalString(f, "requires_param", path);
        // Read for both graded and 0/1 features, bounded to 0..1.
        double missing = PolicyReader.boundedNumber(f, "missing", path, 0.0, 1.0, 0.0);

        // A score_field makes the feature graded, and then any condition key is an error rather
        // than being ignored.
        if (scoreField != null) {
            for (String k : List.of("field", "op", "value", "param", "if_missing")) {
                if (f.containsKey(k)) {
                    throw new InvalidPolicyException(path + "." + k,
                        "a graded feature (score_field) takes no condition keys");
                }
            }
            double scale = PolicyReader.boundedNumber(f, "scale", path, 1e-9, 1e12, 1.0);
            return new FitFeature(id, weight, null, scoreField, scale, missing, requiresParam);
        }

        // scale is meaningful only for graded features, so a 0/1 feature that sets it fails.
        if (f.containsKey("scale")) {
            throw new InvalidPolicyException(path + ".scale", "only applies to a graded feature (score_field)");
        }
        // A 0/1 feature is one condition.
        Map<String, Object> cond = new HashMap<>();
        // Copies only the condition keys out of the feature map, leaving id, weight, missing and
        // requires_param behind, so Condition.parse sees a condition-shaped map at the feature's
        // own path.
        for (String k : Condition.KEYS) {
            if (f.containsKey(k)) cond.put(k, f.get(k));
        }
        // A 0/1 feature always gets scale 1.0 and no score field.
        return new FitFeature(id, weight, Condition.parse(cond, path), null, 1.0, missing, requiresParam);
    }

    private static Boost parseBoost(Object raw, String path) {
        Map<String, Object> b = PolicyReader.object(raw, path);
        PolicyReader.allowOnly(b, path, Set.of("id", "when", "amount", "amount_from", "label", "label_detail_field"));
        String id = PolicyReader.ruleId(b, path);
        // The when list is required and must be non-empty.
        List<Condition> when = conditions(b, "when", path, true);
        String label = label(b, path);
        String detail = PolicyReader.fieldPath(b, "label_detail_field", path, false);

        Map<String, Object> from = PolicyReader.optionalObject(b, "amount_from", path);
        boolean flat = from == null;
        // flat is true when amount_from is absent. The check fails when neither key is given, or
        // when both are given. An amount key holding null counts as absent.
        if (flat == (b.get("amount") == null)) {
            throw new InvalidPolicyException(path, "needs exactly one of [amount] or [amount_from]");
        }
        if (from == null) {
            double amount = PolicyReader.boundedNumber(b, "amount", path, 0.0, MAX_RULE_BOOST, null);
            // The flat amount doubles as amountCap, so consumers can read the cap the same way for
            // both kinds of boost.
            return new Boost(id, when, amount, null, 0.0, 0.0, amount, label, detail);
        }
        String fp = path + ".amount_from";
        PolicyReader.allowOnly(from, fp, Set.of("field", "scale", "offset", "cap"));
        // NaN marks the amount as unset for a derived boost. field is required, and cap is given
        // no default.
        return new Boost(id, when, Double.NaN,
            PolicyReader.fieldPath(from, "field", fp, true),
            PolicyReader.boundedNumber(from, "scale", fp, -10.0, 10.0, 1.0),
            PolicyReader.boundedNumber(from, "offset", fp, -1e6, 1e6, 0.0),
            PolicyReader.boundedNumber(from, "cap", fp, 0.0, MAX_RULE_BOOST, null),
            label, detail);
    }

    /**
     * The disclosure label is mandatory, and a missing one is its own error.
     *
     * <p>The message names {@code label} outright rather than falling through to the generic
     * "required" string of {@link PolicyReader#requiredString}.
     */
    private static String label(Map<String, Object> m, String path) {
        // Checked before requiredString, so a missing label reports this specific message.
        Object raw = m.get("label");
        if (raw == null) {
            throw new InvalidPolicyException(path + ".label",
                "is required: every boosted or labelled candidate must carry a disclosure label"
                    + " saying why it is placed where it is");
        }
        String label = PolicyReader.requiredString(m, "label", path);
        // Also counted in UTF-16 chars; 129 characters fails.
        if (label.length() > 128) {
            throw new InvalidPolicyException(path + ".label", "must be at most 128 characters");
        }
        return label;
    }

    private static List<Condition> conditions(Map<String, Object> m, String key, String path, boolean required) {
        List<Object> raw = PolicyReader.optionalList(m, key, path, MAX_CONDITIONS);
        // With required set, an absent key and an empty array both fail.
        if (required && raw.isEmpty()) {
            throw new InvalidPolicyException(path + "." + key, "must be a non-empty array of conditions");
        }
        List<Condition> out = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            out.add(Condition.parse(raw.get(i), path + "." + key + "[" + i + "]"));
        }
        return out;
    }

    private static Pricing parsePricing(Map<String, Object> m, String path) {
        // An absent pricing object means disabled, with no quantity param and no tiers.
        if (m == null) return new Pricing(false, null, List.of());
        PolicyReader.allowOnly(m, path, Set.of("enabled", "quantity_param", "tiers"));
        boolean enabled = PolicyReader.optionalBoolean(m, "enabled", path, false);
        if (enabled) {
            // Tiers may be declared, but not switched on.
            throw new InvalidPolicyException(path + ".enabled",
                "price and discount rules are reserved: they may be declared, but cannot be enabled"
                    + " until the engine applies them");
        }
        List<PricingTier> tiers = new ArrayList<>();
        List<Object> raw = PolicyReader.optionalList(m, "tiers", path, 32);
        // last starts at 0 and min_quantity is at least 1, so the first tier always passes. Tiers
        // 1, 5, 10 pass; 5 then 5, or 10 then 5, fail.
        int last = 0;
        for (int i = 0; i < raw.size(); i++) {
            String tp = path + ".tiers[" + i + "]";
            Map<String, Object> t = PolicyReader.object(raw.get(i), tp);
            PolicyReader.allowOnly(t, tp, Set.of("min_quantity", "discount_pct"));
            int min = PolicyReader.boundedInt(t, "min_quantity", tp, 1, Integer.MAX_VALUE, null);
            if (min <= last) {
                throw new InvalidPolicyException(tp + ".min_quantity", "tiers must be strictly increasing in min_quantity");
            }
            last = min;
            tiers.add(new PricingTier(min,
                PolicyReader.boundedNumber(t, "discount_pct", tp, 0.0, 100.0, null)));
        }
        // enabled is always false here, since true was rejected above.
        return new Pricing(false, PolicyReader.optionalString(m, "quantity_param", path), tiers);
    }

    /** Every request parameter the policy always reads; gated fit features are left out. */
    public Set<String> requiredParams() {
        // The TreeSet keeps the names sorted and drops duplicates, so a param read by both a
        // filter and a boost appears once.
        Set<String> out = new TreeSet<>();
        List<Condition> all = new ArrayList<>();
        filters.forEach(f -> all.addAll(f.conditions()));
        boosts.forEach(b -> all.addAll(b.when()));
        labels.forEach(l -> all.addAll(l.when()));
        for (FitFeature f : fit) {
            // Graded features have no condition to read. Gated features are checked in checkParams
            // against the request instead.
            if (f.condition() != null && f.requiresParam() == null) all.add(f.condition());
        }
        for (Condition c : all) if (c.param() != null) out.add(c.param());
        if (nearness.source() == NearnessSource.GEO_DISTANCE) out.add(nearness.originParam());
        return out;
    }

    /** Fail closed on a missing parameter that cannot be ignored without changing the meaning. */
    public void checkParams(Map<String, Object> params) {
        // Keeps the sorted required names first and the gated ones after them, in the error
        // message.
        Set<String> missing = new LinkedHashSet<>();
        for (String name : requiredParams()) {
            if (Values.param(params, name) == null) missing.add(name);
        }
        // A gated feature's condition param is demanded only when its gate is open. With
        // requires_param "member" and a condition on param "tier", params with member true but no
        // tier fail; member false, or no member at all, passes.
        for (FitFeature f : fit) {
            if (f.requiresParam() != null && f.condition() != null && f.condition().param() != null
                && gateOpen(f, params) && Values.param(params, f.condition().param()) == null) {
                missing.add(f.condition().param());
            }
        }
        if (!missing.isEmpty()) {
            throw new InvalidPolicyException("params",
                "the policy reads request parameters that were not supplied: " + missing);
        }
    }

    /**
     * True when the feature has no gate, or when its requires_param value is present and is not
     * Boolean.FALSE. Any other value, such as a number or string, opens the gate.
     */
    static boolean gateOpen(FitFeature f, Map<String, Object> params) {
        if (f.requiresParam() == null) return true;
        Object v = Values.param(params, f.requiresParam());
        return v != null && !Boolean.FALSE.equals(v);
    }


    public Map<String, Object> source() {
        // Returns Canonical.deepCopy of the stored map rather than the field itself.
        return Canonical.deepCopy(source);
    }

    public String hash() {
        // Computed by Canonical.sha256 over the stored input map, so it follows the policy as
        // written rather than the parsed fields.
        return Canonical.sha256(source);
    }

    public String description() { return description; }

    public Weights weights() { return weights; }

    public boolean normalizeRelevance() { return normalizeRelevance; }

    public Nearness nearness() { return nearness; }

    public List<FitFeature> fit() { return fit; }

    public double fitMissing() { return fitMissing; }

    public List<Filter> filters() { return filters; }

    public List<Boost> boosts() { return boosts; }

    public double maxTotalBoost() { return maxTotalBoost; }

    public List<LabelRule> labels() { return labels; }

    public FairShare fairShare() { return fairShare; }

    public List<Diversity> diversity() { return diversity; }

    public Pricing pricing() { return pricing; }

}
