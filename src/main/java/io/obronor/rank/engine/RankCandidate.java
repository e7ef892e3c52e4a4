/*
 * Holds one document offered for ranking. The constructor rejects a null index or id and replaces
 * a null source with an empty map.
 */
package io.obronor.rank.engine;

import java.util.Map;

/**
 * One rankable result: where it came from, its stored fields, and the scores it arrived with.
 *
 * @param index index the document came from
 * @param id document id
 * @param source stored `_source` fields; a missing source becomes an empty map
 * @param primaryScore the first-stage score
 * @param relevanceScore the relevance score for the query
 */
public record RankCandidate(String index, String id, Map<String, Object> source,
                            Double primaryScore, Double relevanceScore) {

    public RankCandidate {
        if (index == null || id == null) {
            throw new IllegalArgumentException("a candidate needs an index and an id");
        }
        source = source == null ? Map.of() : source;
    }

    /** Identity of the candidate: id and index joined by a NUL separator. */
    public String key() {
        // Because of the separator, id "a" in index "bc" and id "ab" in index "c" give different
        // keys.
        return id + "\0" + index;
    }
}
