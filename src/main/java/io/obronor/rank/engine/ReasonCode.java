/*
 * Fixed set of codes explaining a result's position. RankedItem stores them in an EnumSet and
 * writes each name in lower case, so FAIR_SHARE_HELD appears as fair_share_held.
 */
package io.obronor.rank.engine;

/**
 * Why a result holds its place — a fixed vocabulary, not a sentence.
 */
public enum ReasonCode {
    RELEVANCE,
    /** The row produced no retrieval score. */
    RELEVANCE_ABSENT,
    NEARNESS,
    /** No usable nearness signal. */
    NEARNESS_UNKNOWN,
    FIT,
    /** A fit feature's prerequisite parameter was absent. */
    FIT_NOT_APPLICABLE,
    BOOSTED,
    BOOST_CAPPED,
    /** Carries at least one rule-fired disclosure label. */
    LABELLED,
    /** Removed by a named filter rule. */
    FILTERED_OUT,
    FAIR_SHARE_HELD,
    FAIR_SHARE_RELAXED,
    DIVERSITY_HELD,
    DIVERSITY_RELAXED,
    /** Ordered by the tiebreak. */
    TIE_BROKEN
}
