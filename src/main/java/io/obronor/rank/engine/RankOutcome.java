/*
 * Holds the engine's result and turns it into serialisable forms: each excluded entry becomes a
 * map, and fingerprint hashes the whole outcome so a replay can be compared with it.
 */
package io.obronor.rank.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the engine decided: the ranked items and what was filtered out.
 * Filtered items carry reasons too — an excluded item is still an
 * item the system saw and chose to drop, and deserves the same explanation.
 */
public record RankOutcome(List<RankedItem> ranked, List<RankOutcome.Excluded> excluded) {

    public record Excluded(String index, String id, List<String> filters) {

        /**
         * Every excluded entry carries the single fixed reason "filtered_out", with the failing
         * filter ids under "filters". The insertion-ordered map keeps the keys in a stable order.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("index", index);
            m.put("id", id);
            m.put("filters", filters);
            m.put("reasons", List.of("filtered_out"));
            return m;
        }
    }

    /**
     * The replay fingerprint: policy hash + params + (index, id, score, rules fired)
     * for every ranked item and (index, id, filters) for every excluded one.
     * Item <em>content</em> is not included, so replaying detects a different
     * outcome rather than different source data.
     */
    public String fingerprint(String policyHash, Map<String, Object> params) {
        List<Object> rows = new ArrayList<>();
        for (RankedItem item : ranked) {
            // Rows follow ranked order and include score and rules fired, so any change in order,
            // score or fired rules changes the hash.
            rows.add(List.of(item.candidate().index(), item.candidate().id(), item.score(), item.rulesFired()));
        }
        List<Object> out = new ArrayList<>();
        for (Excluded e : excluded) {
            out.add(List.of(e.index(), e.id(), e.filters()));
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("policy", policyHash);
        // A null params map is hashed as empty, matching how rank treats it.
        doc.put("params", params == null ? Map.of() : params);
        doc.put("ranked", rows);
        doc.put("excluded", out);
        return Canonical.sha256(doc);
    }
}
