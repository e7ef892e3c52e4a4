/*
 * Ranks stage-1 candidates under a compiled policy and returns the ordered survivors together with
 * the items it filtered out. rank runs a fixed sequence: dedupe by key, apply the filters, read
 * raw relevance and its maximum across survivors, score each item with scoreOne, sort with ORDER,
 * then let applyCaps reorder the top window for fair-share and diversity before ranks and tie
 * reasons are set. scoreOne writes relevance, nearness, fit, boost and reason codes straight into
 * each mutable RankedItem. The relevance pass must therefore finish before any scoring, because
 * normalisation needs the maximum. All helpers are static and keep no state between calls.
 */
package io.obronor.rank.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The embedded rank-rerank engine.
 *
 * <p><b>Model</b> — each scoring signal is normalised to {@code [0, 1]}, combined
 * with policy {@link RankPolicy.Weights weights}, then <em>bounded lists</em> may
 * add a capped boost. Boosts therefore never replace core scoring, and the final
 * score is an ordinary number third parties can compute by hand. Tuning happens
 * in weights and boost amounts — not in hidden overrides.
 *
 * <p><b>Ordering, totally</b> — descending score, then ascending cost, then
 * {@code _id}, then {@code _index}. Two equal scores always have a visibly
 * defined order, which makes output deterministic and testable.
 *
 * <p><b>Reason codes</b> — an item carries a {@link ReasonCode} for each signal
 * the policy applied to it, so the response can say what was used.
 */
public final class RankEngine {

    private RankEngine() {
    }

    /**
     * Mean Earth radius in metres used by haversine, so every geo distance, and every geo cost,
     * scales with it.
     */
    private static final double EARTH_RADIUS_METRES = 6_371_008.8;

    /**
     * Total order for the final sort. Score is compared b-to-a so higher scores come first, while
     * cost, id and index are ascending. Two items therefore only compare equal when they share
     * score, cost, id and index.
     */
    static final Comparator<RankedItem> ORDER = (a, b) -> {
        int s = Double.compare(b.score, a.score);
        if (s != 0) {
            return s;
        }
        int c = compareCost(a.cost, b.cost);
        if (c != 0) {
            return c;
        }
        int i = a.candidate().id().compareTo(b.candidate().id());
        if (i != 0) {
            return i;
        }
        return a.candidate().index().compareTo(b.candidate().index());
    };

    /**
     * Ascending cost with null placed last. At equal score an item with no known cost sorts after
     * one with any cost, so costs 5.0, null, 2.0 order as 2.0, 5.0, null.
     */
    private static int compareCost(Double a, Double b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        return Double.compare(a, b);
    }

    /**
     * Ranks {@code candidates} under {@code policy}.
     *
     * <p>Deterministic: the same policy, params and candidate <em>set</em> produce
     * the same result regardless of input order. Duplicates by candidate key
     * are collapsed to one survivor, chosen by a total order so even the choice is
     * reproducible.
     *
     * @param policy             compiled policy
     * @param candidates         stage-1 candidates
     * @param relevanceSupplied  {@code true} when the caller supplied
     *                           {@code relevance_score}, which is then used as
     *                           relevance. Otherwise the candidate's
     *                           {@code primaryScore} is used, unless it feeds
     *                           road-distance nearness, in which case there is no
     *                           relevance.
     * @param params             caller-supplied {@code params} object
     */
    public static RankOutcome rank(
        RankPolicy policy, List<RankCandidate> candidates, boolean relevanceSupplied, Map<String, Object> params) {

        // A null params map is treated as empty, so checkParams and every later lookup work on a
        // non-null map.
        final Map<String, Object> p = params == null ? Map.of() : params;
        policy.checkParams(p);

        // The origin is only needed for geo distance, and it is parsed once here with required
        // set. A missing or malformed origin then throws InvalidPolicyException naming
        // "params.<originParam>" before any candidate is looked at. For other sources origin stays
        // null and is never read.
        final double[] origin = policy.nearness().source() == RankPolicy.NearnessSource.GEO_DISTANCE
            ? parsePoint(Values.param(p, policy.nearness().originParam()), "params." + policy.nearness().originParam(), true)
            : null;

        // ---- filter ----------------------------------------------------------
        List<RankOutcome.Excluded> excluded = new ArrayList<>();
        List<RankedItem> items = new ArrayList<>();
        for (RankCandidate c : dedupe(candidates)) {
            List<String> failed = new ArrayList<>();
            // Every filter is tried, so a candidate failing two filters lists both ids. Within one
            // filter the first failing condition is enough, and the break keeps that filter's id
            // from being added twice.
            for (RankPolicy.Filter f : policy.filters()) {
                for (Condition cond : f.conditions()) {
                    if (!cond.test(c.source(), p)) {
                        failed.add(f.id());
                        break;
                    }
                }
            }
            if (failed.isEmpty()) {
                items.add(new RankedItem(c));
            } else {
                excluded.add(new RankOutcome.Excluded(c.index(), c.id(), List.copyOf(failed)));
            }
        }
        // Excluded entries are sorted by id then index, so their order does not depend on input
        // order.
        excluded.sort(Comparator.<RankOutcome.Excluded, String>comparing(RankOutcome.Excluded::id)
            .thenComparing(RankOutcome.Excluded::index));

        // ---- relevance -------------------------------------------------------
        // Road distance takes its cost from the primary score, so that score is
        // not mistaken for relevance.
        final boolean roadDistance =
            policy.nearness().source() == RankPolicy.NearnessSource.ROAD_DISTANCE;

        // Starts at zero, so a negative raw score can never become the maximum. If no survivor has
        // a positive relevance, normalisation yields 0 for every item.
        double maxRelevance = 0.0;
        for (RankedItem item : items) {
            Double raw;
            if (relevanceSupplied) {
                raw = item.candidate().relevanceScore();
            } else {
                // Implicit relevance: the primary score, or nothing.
                raw = roadDistance ? null : item.candidate().primaryScore();
            }
            // NaN and infinite values are treated as absent, so they get RELEVANCE_ABSENT and
            // cannot poison the maximum.
            item.relevanceRaw = (raw != null && Double.isFinite(raw)) ? raw : null;
            if (item.relevanceRaw != null && item.relevanceRaw > maxRelevance) {
                maxRelevance = item.relevanceRaw;
            }
        }

        // ---- score -----------------------------------------------------------
        for (RankedItem item : items) {
            // Must run after the loop above, since normalisation divides by the maximum over all
            // survivors.
            scoreOne(policy, item, maxRelevance, origin, p);
        }

        // The caps step picks greedily from the front of this list, so it relies on the list
        // already being in ORDER.
        items.sort(ORDER);

        // ---- apply fairness / diversity caps --------------------------------
        List<RankedItem> ordered = applyCaps(policy, items);

        // Ranks are 1-based and assigned after the caps, so they reflect final, possibly reordered
        // positions. The tie check likewise compares neighbours in that final order.
        for (int i = 0; i < ordered.size(); i++) {
            RankedItem item = ordered.get(i);
            item.rank = i + 1;
            // Diagnostic only: a tie was decided by the deterministic tail, not by score.
            if (i > 0 && Double.compare(ordered.get(i - 1).score, item.score) == 0) {
                item.reasons.add(ReasonCode.TIE_BROKEN);
            }
        }

        return new RankOutcome(List.copyOf(ordered), List.copyOf(excluded));
    }

    // ---- scoring ----------------------------------------------------------

    private static List<RankCandidate> dedupe(List<RankCandidate> candidates) {
        // Keyed by candidate key; the representative is chosen by a total order so the
        // survivor does not depend on input order.
        Map<String, RankCandidate> byKey = new TreeMap<>();
        // The TreeMap keeps keys sorted, so survivors come back in key order whatever the input
        // order. merge calls preferred only when a key repeats.
        for (RankCandidate c : candidates) {
            byKey.merge(c.key(), c, RankEngine::preferred);
        }
        return new ArrayList<>(byKey.values());
    }

    /**
     * Keeps the candidate with the higher primary score, then the one with the higher relevance
     * score, with a present value beating null. If both still tie, the one whose canonical JSON
     * source sorts first wins, and identical sources keep a.
     */
    private static RankCandidate preferred(RankCandidate a, RankCandidate b) {
        int byPrimary = compareNullable(a.primaryScore(), b.primaryScore());
        if (byPrimary != 0) {
            return byPrimary > 0 ? a : b;
        }
        int byRelevance = compareNullable(a.relevanceScore(), b.relevanceScore());
        if (byRelevance != 0) {
            return byRelevance > 0 ? a : b;
        }
        return Canonical.json(a.source()).compareTo(Canonical.json(b.source())) <= 0 ? a : b;
    }

    /**
     * Here null sorts below any number, the reverse of compareCost, which makes preferred favour
     * candidates that carry a score.
     */
    private static int compareNullable(Double a, Double b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return Double.compare(a, b);
    }

    private static void scoreOne(
        RankPolicy policy, RankedItem item, double maxRelevance, double[] origin, Map<String, Object> params) {
        Map<String, Object> source = item.candidate().source();

        // relevance ----------------------------------------------------------
        if (item.relevanceRaw == null) {
            item.relevance = 0.0;
            item.reasons.add(ReasonCode.RELEVANCE_ABSENT);
        } else {
            // Negative relevance is floored at 0. With normalisation, raw 3 against a maximum of 6
            // gives 0.5. Without it the raw value is only capped at 1, so raw 3 gives 1.0 and raw
            // 0.4 gives 0.4.
            double raw = Math.max(0.0, item.relevanceRaw);
            item.relevance = policy.normalizeRelevance()
                ? (maxRelevance > 0.0 ? raw / maxRelevance : 0.0)
                : Math.min(1.0, raw);
            item.reasons.add(ReasonCode.RELEVANCE);
        }

        // nearness -----------------------------------------------------------
        RankPolicy.Nearness n = policy.nearness();
        // With no nearness source, cost and nearness are not set here and no nearness reason is
        // added.
        if (n.source() != RankPolicy.NearnessSource.NONE) {
            item.cost = cost(n, item.candidate(), origin);
            if (item.cost == null) {
                item.nearness = n.missing();
                item.reasons.add(ReasonCode.NEARNESS_UNKNOWN);
            } else {
                item.nearness = decay(n, item.cost);
                item.reasons.add(ReasonCode.NEARNESS);
            }
        }

        // fit ----------------------------------------------------------------
        if (!policy.fit().isEmpty()) {
            double weighted = 0.0;
            double total = 0.0;
            for (RankPolicy.FitFeature f : policy.fit()) {
                // A gated-off feature adds neither value nor weight, so it does not drag the
                // weighted average down.
                if (!RankPolicy.gateOpen(f, params)) {
                    continue;
                }
                double v = featureValue(f, source, params);
                item.fitFeatures.put(f.id(), v);
                // Weighted average over active features: weights 2 and 1 with values 1.0 and 0.5
                // give (2·1.0 + 1·0.5) / 3 ≈ 0.833.
                weighted += f.weight() * v;
                total += f.weight();
                // Only a positive value counts as fired. A zero value is still recorded in
                // fitFeatures but not in rulesFired.
                if (v > 0.0) {
                    item.rulesFired.add("fit:" + f.id());
                }
            }
            if (total > 0.0) {
                item.fit = weighted / total;
                item.reasons.add(ReasonCode.FIT);
            } else {
                // Every feature was gated off, so fit could not be computed.
                // Distinct from "feature present but non-match": the item gets the
                // policy's neutral fit value instead.
                item.fit = policy.fitMissing();
                item.reasons.add(ReasonCode.FIT_NOT_APPLICABLE);
            }
        }

        // boosts ---------------------------------------------------------------
        // Bounded contribution: the total never goes beyond max_total_boost.
        double boost = 0.0;
        for (RankPolicy.Boost b : policy.boosts()) {
            // allHold returns true for an empty condition list, so a boost with no conditions
            // applies to every item.
            if (!allHold(b.when(), source, params)) {
                continue;
            }
            double amount;
            if (b.amountField() == null) {
                amount = b.amount();
            } else {
                // Per-item amount, clamped to the boost's own ceiling so no single
                // field can dominate the score.
                Double v = Values.finiteNumber(Values.first(source, b.amountField()));
                // Example: scale 0.1, offset 0, field value 5 and cap 0.3 give 0.5, clamped to
                // 0.3. A missing or non-numeric field gives amount 0, yet the boost is still
                // recorded as fired, with its label and class.
                amount = v == null ? 0.0
                    : clamp(b.amountScale() * (v + b.amountOffset()), 0.0, b.amountCap());
            }
            item.boosts.put(b.id(), amount);
            item.boostClasses.add(b.id());
            item.labels.add(labelText(b.label(), b.labelDetailField(), source));
            item.rulesFired.add("boost:" + b.id());
            boost += amount;
        }
        // Only the total is capped; the per-boost amounts in item.boosts keep their uncapped
        // values. Two boosts of 0.3 under a cap of 0.5 give a boost of 0.5 and BOOST_CAPPED.
        if (boost > policy.maxTotalBoost()) {
            boost = policy.maxTotalBoost();
            item.reasons.add(ReasonCode.BOOST_CAPPED);
        }
        item.boost = boost;
        // BOOSTED is added only for a positive total, so a fired boost with amount 0 leaves no
        // such reason.
        if (boost > 0.0) {
            item.reasons.add(ReasonCode.BOOSTED);
        }

        // labels -------------------------------------------------------------
        for (RankPolicy.LabelRule l : policy.labels()) {
            if (allHold(l.when(), source, params)) {
                item.labels.add(labelText(l.label(), l.labelDetailField(), source));
                item.rulesFired.add("label:" + l.id());
            }
        }
        // LABELLED also covers labels added by boosts above, not only those from label rules.
        if (!item.labels.isEmpty()) {
            item.reasons.add(ReasonCode.LABELLED);
        }

        // combine ------------------------------------------------------------
        RankPolicy.Weights w = policy.weights();
        // The boost is added unweighted on top of the weighted sum. Example: weights 0.5, 0.3 and
        // 0.2 with relevance 0.8, nearness 0.6, fit 1.0 and boost 0.1 give 0.4 + 0.18 + 0.2 + 0.1
        // = 0.88.
        item.score = w.relevance() * item.relevance
            + w.nearness() * item.nearness
            + w.fit() * item.fit
            + item.boost;
    }

    private static boolean allHold(List<Condition> conditions, Map<String, Object> source, Map<String, Object> params) {
        for (Condition c : conditions) {
            if (!c.test(source, params)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a detail read from the source after " · ". A non-blank string is appended as is, and
     * a number or boolean in its canonical JSON form. Any other or absent value leaves the bare
     * label.
     */
    private static String labelText(String label, String detailField, Map<String, Object> source) {
        if (detailField == null) {
            return label;
        }
        Object detail = Values.first(source, detailField);
        if (detail instanceof String s && !s.isBlank()) {
            return label + " · " + s;
        }
        if (detail instanceof Number || detail instanceof Boolean) {
            return label + " · " + Canonical.json(detail);
        }
        return label;
    }

    /**
     * Works in two modes. Without a condition, the numeric score field is divided by the feature's
     * scale and clamped to [0, 1]: 30 with scale 100 gives 0.3, and 250 gives 1.0. With a
     * condition the result is 1.0 or 0.0.
     */
    private static double featureValue(RankPolicy.FitFeature f, Map<String, Object> source, Map<String, Object> params) {
        if (f.condition() == null) {
            Double v = Values.finiteNumber(Values.first(source, f.scoreField()));
            // A document may carry a field that is absent or null, so a null value is a
            // normal case here: return the missing value, never fail.
            return v == null ? f.missing() : clamp(v / f.scale(), 0.0, 1.0);
        }
        Condition c = f.condition();
        // absent + if_missing default: do not fail, use the missing value. Applied before the
        // op so an absent field is a documented gap rather than a silent non-match.
        boolean absent = Values.at(source, c.field()).isEmpty();
        // EXISTS and MISSING test absence itself, and a condition with ifMissing set is left to
        // decide on its own. Only the other cases short-circuit to the missing value.
        if (absent && c.op() != Condition.Op.EXISTS && c.op() != Condition.Op.MISSING && !c.ifMissing()) {
            return f.missing();
        }
        return c.test(source, params) ? 1.0 : 0.0;
    }

    /**
     * The raw nearness cost, or {@code null} when the item carries no usable field.
     * {@code null} routes to the nearness missing value — never a silent zero, because a
     * place without coordinates is not a place at distance zero.
     */
    private static Double cost(RankPolicy.Nearness n, RankCandidate c, double[] origin) {
        switch (n.source()) {
            case ROAD_DISTANCE -> {
                // The cost is 1/score - 1, floored at zero, so decay yields 1.0
                // at a score of 1 and falls off as the score drops.
                Double s = c.primaryScore();
                // A non-positive or non-finite score cannot be inverted into a cost, so it counts
                // as unknown.
                if (s == null || !Double.isFinite(s) || s <= 0.0) {
                    return null;
                }
                // Example: score 0.5 gives cost 1 and score 0.2 gives cost 4. A score above 1,
                // such as 2, would give -0.5, which is floored to 0.
                double cost = Math.max(0.0, (1.0 / s) - 1.0);
                return n.roundCost() ? (double) Math.round(cost) : cost;
            }
            case FIELD -> {
                // A missing value, a non-number and a negative number are all
                // "no usable cost", not zero.
                Double v = Values.finiteNumber(Values.first(c.source(), n.field()));
                return v == null || v < 0.0 ? null : v;
            }
            case GEO_DISTANCE -> {
                Object raw = Values.leaf(c.source(), n.field());
                // A geo_point array is [lon, lat]; take the first point if many.
                if (raw instanceof List<?> l && !(l.isEmpty() || l.get(0) instanceof Number)) {
                    raw = l.get(0);
                }
                double[] point = parsePoint(raw, n.field(), false);
                // origin is non-null here, because rank parses it whenever the source is geo
                // distance.
                return point == null ? null : haversine(origin, point);
            }
            default -> {
                return null;
            }
        }
    }

    /** Normalised proximity in {@code [0, 1]}: {@code 1} at cost zero, falling as {@code cost / scale} grows. */
    private static double decay(RankPolicy.Nearness n, double cost) {
        // Example with cost 1 and scale 2, so x = 0.5: exponential gives about 0.607, reciprocal
        // about 0.667 and linear 0.5. Linear reaches 0 once the cost is at least the scale.
        double x = cost / n.scale();
        return switch (n.decay()) {
            case EXPONENTIAL -> StrictMath.exp(-x);
            case RECIPROCAL -> 1.0 / (1.0 + x);
            case LINEAR -> Math.max(0.0, 1.0 - x);
        };
    }

    /** Great-circle distance in metres. {@link StrictMath} keeps it last-bit stable across platforms. */
    static double haversine(double[] a, double[] b) {
        // Points are {lat, lon} as returned by parsePoint, so index 0 is latitude and index 1 is
        // longitude.
        double lat1 = StrictMath.toRadians(a[0]);
        double lat2 = StrictMath.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLon = StrictMath.toRadians(b[1] - a[1]);
        double h = StrictMath.sin(dLat / 2) * StrictMath.sin(dLat / 2)
            + StrictMath.cos(lat1) * StrictMath.cos(lat2)
            * StrictMath.sin(dLon / 2) * StrictMath.sin(dLon / 2);
        // h is capped at 1 because rounding can push it slightly above 1, which would make asin
        // return NaN for near-antipodal points.
        return EARTH_RADIUS_METRES * 2 * StrictMath.asin(StrictMath.sqrt(Math.min(1.0, h)));
    }

    /**
     * Parses a geo point from the forms a source document can plausibly carry:
     * {@code {"lat","lon"}} (or {@code {"coordinates":[lon,lat]}}), an
     * {@code [lon, lat]} array, or a {@code "lat,lon"} string.
     *
     * @param required  a malformed or missing point throws
     *                  {@link InvalidPolicyException} (the caller supplied it);
     *                  otherwise {@code null} is returned.
     */
    static double[] parsePoint(Object raw, String path, boolean required) {
        Double lat = null;
        Double lon = null;

        if (raw instanceof Map<?, ?> m) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) m;
            // Coordinates are read as [lon, lat], the reverse of the string form. A coordinates
            // list with fewer than two entries falls through to the lat and lon keys.
            if (map.get("coordinates") instanceof List<?> coords && coords.size() >= 2) {
                lon = Values.finiteNumber(coords.get(0));
                lat = Values.finiteNumber(coords.get(1));
            } else {
                lat = Values.finiteNumber(map.get("lat"));
                lon = Values.finiteNumber(map.get("lon"));
            }
        } else if (raw instanceof List<?> l && l.size() == 2) {
            lon = Values.finiteNumber(l.get(0));
            lat = Values.finiteNumber(l.get(1));
        } else if (raw instanceof String s) {
            // The string form is "lat,lon", the opposite order to the array form. A string that
            // does not split into exactly two parts leaves both values null.
            String[] parts = s.split(",");
            if (parts.length == 2) {
                try {
                    lat = Double.parseDouble(parts[0].trim());
                    lon = Double.parseDouble(parts[1].trim());
                } catch (NumberFormatException e) {
                    // Clearing lat is enough, because the check below rejects the point when
                    // either coordinate is null.
                    lat = null;
                }
            }
        }

        // Besides being present and finite, latitude must lie in [-90, 90] and longitude in [-180,
        // 180].
        if (lat == null || lon == null || !Double.isFinite(lat) || !Double.isFinite(lon)
            || Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) {
            if (required) {
                throw new InvalidPolicyException(path, "must be a point: {\"lat\":..,\"lon\":..}, [lon, lat] or \"lat,lon\"");
            }
            return null;
        }
        return new double[]{lat, lon};
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ---- caps ------------------------------------------------------------- 

    /**
     * Applies fair-share and diversity over the first window, picking greedily and
     * falling back to plain score order only when the caps cannot otherwise be met.
     * Items below the window keep their score order untouched.
     */
    private static List<RankedItem> applyCaps(RankPolicy policy, List<RankedItem> sorted) {
        RankPolicy.FairShare fs = policy.fairShare();
        // The working window is the largest of all cap windows. Each cap still checks its own
        // window, so a cap with a smaller window stops constraining once the slot passes it.
        int window = fs == null ? 0 : fs.window();
        for (RankPolicy.Diversity d : policy.diversity()) {
            window = Math.max(window, d.window());
        }
        // With no caps configured, the sorted list itself is returned unchanged.
        if (window == 0) {
            return sorted;
        }

        List<RankedItem> rest = new ArrayList<>(sorted);
        List<RankedItem> placed = new ArrayList<>(sorted.size());
        int classCount = 0;
        List<Map<String, Integer>> diversityCounts = new ArrayList<>();
        for (int i = 0; i < policy.diversity().size(); i++) {
            diversityCounts.add(new HashMap<>());
        }

        // Each slot takes the first remaining item, in score order, that breaches no cap. The loop
        // stops early when items run out.
        for (int slot = 0; slot < window && !rest.isEmpty(); slot++) {
            int chosen = -1;
            for (int j = 0; j < rest.size(); j++) {
                if (violations(policy, rest.get(j), slot, classCount, diversityCounts).isEmpty()) {
                    chosen = j;
                    break;
                }
            }
            RankedItem pick;
            if (chosen < 0) {
                // No remaining item fits the caps: take the best-scored one anyway
                // and record the relaxation rather than silently break the caps.
                pick = rest.remove(0);
                // Each breached cap is recorded on the picked item. Rules with the fair_share
                // prefix map to FAIR_SHARE_RELAXED and all others to DIVERSITY_RELAXED.
                for (String rule : violations(policy, pick, slot, classCount, diversityCounts)) {
                    pick.rulesFired.add(rule);
                    pick.reasons.add(rule.startsWith("fair_share:")
                        ? ReasonCode.FAIR_SHARE_RELAXED
                        : ReasonCode.DIVERSITY_RELAXED);
                }
            } else {
                // Items skipped ahead of the chosen one are marked as held for each cap they
                // breach. An item skipped over several slots is marked again each time.
                for (int j = 0; j < chosen; j++) {
                    RankedItem held = rest.get(j);
                    for (String rule : violations(policy, held, slot, classCount, diversityCounts)) {
                        held.rulesFired.add(rule);
                        held.reasons.add(rule.startsWith("fair_share:")
                            ? ReasonCode.FAIR_SHARE_HELD
                            : ReasonCode.DIVERSITY_HELD);
                    }
                }
                pick = rest.remove(chosen);
            }
            placed.add(pick);
            // Only picks inside the fair-share window raise the count. Example with window 3, cap
            // 1 and sorted items A and B boosted, C not: A takes slot 0, B is held so C takes slot
            // 1, and B is held again at slot 2 while another unboosted item remains.
            if (fs != null && slot < fs.window() && pick.boostClasses.contains(fs.boostClass())) {
                classCount++;
            }
            for (int d = 0; d < policy.diversity().size(); d++) {
                RankPolicy.Diversity div = policy.diversity().get(d);
                if (slot < div.window()) {
                    for (String value : diversityValues(pick, div.field())) {
                        diversityCounts.get(d).merge(value, 1, Integer::sum);
                    }
                }
            }
        }
        // Items left unplaced follow in their original score order.
        placed.addAll(rest);
        return placed;
    }

    /** Which caps {@code item} would breach at {@code slot}. Empty when it can take the slot. */
    private static List<String> violations(
        RankPolicy policy, RankedItem item, int slot, int classCount, List<Map<String, Integer>> diversityCounts) {
        List<String> out = new ArrayList<>(2);
        RankPolicy.FairShare fs = policy.fairShare();
        // With cap 1, a single boosted item already placed in the window blocks the next one.
        if (fs != null && slot < fs.window() && item.boostClasses.contains(fs.boostClass())
            && classCount >= fs.cap()) {
            out.add("fair_share:" + fs.boostClass());
        }
        for (int d = 0; d < policy.diversity().size(); d++) {
            RankPolicy.Diversity div = policy.diversity().get(d);
            if (slot >= div.window()) {
                continue;
            }
            for (String value : diversityValues(item, div.field())) {
                // An item breaches a diversity cap when any one of its values has already reached
                // maxPerValue. An item with no value at the field never breaches it.
                if (diversityCounts.get(d).getOrDefault(value, 0) >= div.maxPerValue()) {
                    out.add("diversity:" + div.id());
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Values are keyed by their canonical JSON, so equal values from different items count
     * together. The set drops repeats within one item, so each value is counted once per item.
     */
    private static Set<String> diversityValues(RankedItem item, String field) {
        Set<String> out = new LinkedHashSet<>();
        for (Object v : Values.at(item.candidate().source(), field)) {
            out.add(Canonical.json(v));
        }
        return out;
    }
}
