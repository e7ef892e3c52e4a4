/*
 * Holds one candidate's placement: its rank, its final score with four parts, its raw signals, its
 * per-feature and per-boost contributions, and its labels, boost classes, fired rules and reason
 * codes. The fields are package-private and mutable, so code in this package writes them directly.
 * The public getters return copies, and toMap renders everything as an ordered map.
 */
package io.obronor.rank.engine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One placed candidate: its rank, score breakdown, signals, labels, fired rules and reason codes.
 */
public final class RankedItem {
    private final RankCandidate candidate;

    int rank;
    double score;
    double relevance;
    double nearness;
    double fit;
    double boost;
    /**
     * May be null; toMap then writes null under signals.
     */
    Double cost;
    Double relevanceRaw;
    /**
     * Linked maps and sets keep insertion order, which toMap preserves.
     */
    final Map<String, Double> fitFeatures = new LinkedHashMap<>();
    final Map<String, Double> boosts = new LinkedHashMap<>();
    final Set<String> boostClasses = new LinkedHashSet<>();
    final Set<String> labels = new LinkedHashSet<>();
    final Set<String> rulesFired = new LinkedHashSet<>();
    /**
     * The EnumSet iterates in ReasonCode declaration order, whatever order the codes were added
     * in.
     */
    final EnumSet<ReasonCode> reasons = EnumSet.noneOf(ReasonCode.class);

    RankedItem(RankCandidate candidate) {
        this.candidate = candidate;
    }

    public RankCandidate candidate() { return candidate; }

    public int rank() { return rank; }

    public double score() { return score; }

    public double relevance() { return relevance; }

    public double nearness() { return nearness; }

    public double fit() { return fit; }

    public double boost() { return boost; }

    public Double cost() { return cost; }

    public List<String> labels() { return List.copyOf(labels); }

    /**
     * Set.copyOf, unlike the linked field, gives no defined iteration order.
     */
    public Set<String> boostClasses() { return Set.copyOf(boostClasses); }

    public List<String> rulesFired() { return List.copyOf(rulesFired); }

    public List<ReasonCode> reasons() { return List.copyOf(reasons); }

    /**
     * Map.copyOf drops insertion order, whereas toMap copies into a LinkedHashMap to keep it.
     */
    public Map<String, Double> boosts() { return Map.copyOf(boosts); }

    public Map<String, Double> fitFeatures() { return Map.copyOf(fitFeatures); }

    public Map<String, Object> toMap(boolean includeSource) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rank", rank);
        m.put("index", candidate.index());
        m.put("id", candidate.id());
        m.put("score", score);

        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("relevance", relevance);
        parts.put("nearness", nearness);
        parts.put("fit", fit);
        parts.put("boost", boost);
        m.put("breakdown", parts);

        Map<String, Object> signals = new LinkedHashMap<>();
        signals.put("relevance_raw", relevanceRaw);
        signals.put("cost", cost);
        m.put("signals", signals);

        // Empty maps are left out of the output entirely.
        if (!fitFeatures.isEmpty()) m.put("fit_features", new LinkedHashMap<>(fitFeatures));
        if (!boosts.isEmpty()) m.put("boosts", new LinkedHashMap<>(boosts));

        // True only when the boost total is strictly positive.
        m.put("boosted", boost > 0.0);
        m.put("labels", new ArrayList<>(labels));
        m.put("rules_fired", new ArrayList<>(rulesFired));
        List<String> codes = new ArrayList<>();
        // Adding BOOSTED and then RELEVANCE still yields ["relevance", "boosted"].
        reasons.forEach(r -> codes.add(r.name().toLowerCase(Locale.ROOT)));
        m.put("reasons", codes);
        if (includeSource) m.put("source", candidate.source());
        return m;
    }

}
