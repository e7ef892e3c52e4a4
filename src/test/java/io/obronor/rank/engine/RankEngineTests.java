/*
 * Drives the ranking engine the way its callers do: each test writes a policy and request params
 * as JSON, parses both into maps, builds candidates whose sources are parsed the same way, ranks
 * them with RankEngine.rank and then checks order, per-item scores, reason codes, exclusions,
 * fingerprints or the path named by a parse error. The helpers hold no state, so each test builds
 * all of its own inputs. ids renders items as id@index, so order checks also cover the index,
 * while item looks an item up by id alone.
 */
package io.obronor.rank.engine;

import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The engine as the transport action calls it: RankPolicy.parse, then RankEngine.rank. */
public class RankEngineTests {

    /**
     * The true argument asks for an ordered map, so keys keep their JSON order; the checkParams
     * test later puts into a returned map, so it must also accept writes.
     */
    private static Map<String, Object> json(String json) {
        return XContentHelper.convertToMap(JsonXContent.jsonXContent, json, true);
    }

    private static RankPolicy policy(String json) {
        return RankPolicy.parse(json(json));
    }

    /**
     * The raw score may be null to model a hit without one; the fifth constructor argument stays
     * null here and is filled only in the supplied-relevance case.
     */
    private static RankCandidate doc(String index, String id, Double score, String source) {
        return new RankCandidate(index, id, json(source), score, null);
    }

    /**
     * Passes false as the third argument, so relevance comes from each candidate's raw score
     * rather than from the fifth constructor argument.
     */
    private static RankOutcome rank(String policy, String params, RankCandidate... candidates) {
        return RankEngine.rank(policy(policy), List.of(candidates), false, json(params));
    }

    private static List<String> ids(RankOutcome outcome) {
        return outcome.ranked().stream().map(i -> i.candidate().id() + "@" + i.candidate().index()).toList();
    }

    /**
     * Matches on id only and takes the first in ranked order, so when an id repeats across indices
     * it returns the higher-ranked one.
     */
    private static RankedItem item(RankOutcome outcome, String id) {
        return outcome.ranked().stream().filter(i -> i.candidate().id().equals(id)).findFirst().orElseThrow();
    }

    /**
     * With normalize none and a nearness weight of 0, every score equals its raw value: z (0.9)
     * leads and five items tie at 0.5. The tie is broken by cost from the minutes field, lower
     * first (b at 2 before a at 5), then items without cost by id, then by index (d@i1 before
     * d@i2). Only a, not b at the head of the tie, must carry TIE_BROKEN, and ranks must run 1 to
     * 6 with no gaps.
     */
    @Test
    public void ordersByScoreThenCostIdAndIndex() {
        RankOutcome out = rank("""
                {"weights": {"relevance": 1, "nearness": 0}, "relevance": {"normalize": "none"},
                 "nearness": {"source": "field", "field": "minutes", "scale": 10}}""", "{}",
                doc("i", "c", 0.5, "{}"), doc("i2", "d", 0.5, "{}"), doc("i", "a", 0.5, "{\"minutes\": 5}"),
                doc("i1", "d", 0.5, "{}"), doc("i", "b", 0.5, "{\"minutes\": 2}"), doc("i", "z", 0.9, "{}"));
        assertEquals(List.of("z@i", "b@i", "a@i", "c@i", "d@i1", "d@i2"), ids(out));
        assertFalse(item(out, "b").reasons().contains(ReasonCode.TIE_BROKEN));
        assertTrue(item(out, "a").reasons().contains(ReasonCode.TIE_BROKEN));
        assertEquals(List.of(1, 2, 3, 4, 5, 6), out.ranked().stream().map(RankedItem::rank).toList());
    }

    /**
     * x passes because 4.0 is in [4, 5], its price 10 is at most budget 20, and "vegan" sits in
     * one element of the menu array. v passes because one of its prices, 15, fits and a scalar tag
     * satisfies contains. w@j fails cheap because price is absent, and w@a fails open because
     * "yes" is not true.
     */
    @Test
    public void filtersExcludeWithEveryFailedFilterInSortedOrder() {
        RankOutcome out = rank("""
                {"filters": [
                  {"id": "open", "all": [{"field": "open", "op": "eq", "value": true},
                                         {"field": "stars", "op": "in", "value": [4, 5]}]},
                  {"id": "cheap", "all": [{"field": "price", "op": "lte", "param": "budget"}]},
                  {"id": "vegan", "all": [{"field": "menu.tags", "op": "contains", "value": "vegan"}]}]}""",
                "{\"budget\": 20}",
                doc("i", "x", 2.0, "{\"open\": true, \"stars\": 4.0, \"price\": 10, \"menu\": [{\"tags\": [\"gf\"]}, {\"tags\": [\"vegan\"]}]}"),
                doc("i", "v", 1.0, "{\"open\": true, \"stars\": 5, \"price\": [50, 15], \"menu\": {\"tags\": \"vegan\"}}"),
                doc("i", "y", 1.0, "{\"open\": false, \"stars\": 4, \"price\": 30, \"menu\": {\"tags\": [\"vegan\"]}}"),
                doc("j", "w", 1.0, "{\"open\": true, \"stars\": 5, \"menu\": {\"tags\": [\"meat\"]}}"),
                doc("a", "w", 1.0, "{\"open\": \"yes\", \"stars\": 5, \"price\": 1, \"menu\": {\"tags\": \"vegan\"}}"));
        assertEquals(List.of("x@i", "v@i"), ids(out));
        // Exclusions come ordered by id then index (w@a, w@j, y@i), each listing its failed filter
        // ids in policy order; the constructor takes index first, then id.
        assertEquals(List.of(
                new RankOutcome.Excluded("a", "w", List.of("open")),
                new RankOutcome.Excluded("j", "w", List.of("cheap", "vegan")),
                new RankOutcome.Excluded("i", "y", List.of("open", "cheap"))), out.excluded());
        assertEquals(List.of("filtered_out"), out.excluded().get(0).toMap().get("reasons"));
    }

    /**
     * The default normalisation divides by the highest raw score: 3 against 6 gives 0.5, b reaches
     * 1.0 and c, with no score, gets 0 and RELEVANCE_ABSENT.
     */
    @Test
    public void relevanceIsNormalisedToTheMaximumOrCappedAndMayBeAbsent() {
        RankOutcome max = rank("{}", "{}", doc("i", "a", 3.0, "{}"), doc("i", "b", 6.0, "{}"), doc("i", "c", null, "{}"));
        assertEquals(0.5, item(max, "a").relevance(), 1e-12);
        assertEquals(1.0, item(max, "b").score(), 1e-12);
        assertEquals(0.0, item(max, "c").relevance(), 0.0);
        assertTrue(item(max, "c").reasons().contains(ReasonCode.RELEVANCE_ABSENT));

        // With normalize none, raw scores are capped at 1: 3.0 becomes 1.0 while 0.4 stays.
        RankOutcome none = rank("{\"relevance\": {\"normalize\": \"none\"}}", "{}",
                doc("i", "a", 3.0, "{}"), doc("i", "b", 0.4, "{}"));
        assertEquals(1.0, item(none, "a").relevance(), 0.0);
        assertEquals(0.4, item(none, "b").relevance(), 1e-12);

        // Passing true ranks by the fifth values instead: b (4.0) beats a (2.0) despite raw scores
        // 1 and 9, and a normalises to 2/4 = 0.5. Params may be null here.
        RankOutcome supplied = RankEngine.rank(policy("{}"), List.of(
                new RankCandidate("i", "a", Map.of(), 9.0, 2.0), new RankCandidate("i", "b", Map.of(), 1.0, 4.0)), true, null);
        assertEquals(List.of("b@i", "a@i"), ids(supplied));
        assertEquals(0.5, item(supplied, "a").relevance(), 1e-12);
    }

    /**
     * In road_distance mode the hit score is read as distance, so a is marked RELEVANCE_ABSENT.
     * The asserted numbers fit cost 1/score − 1 and nearness exp(−cost/scale): 0.5 gives cost 1
     * and e^−0.5, 0.2 gives cost 4 and e^−2. A null score takes the missing value 0.1 and
     * NEARNESS_UNKNOWN.
     */
    @Test
    public void nearnessFromRoadDistanceGeoDistanceAndAField() {
        RankOutcome road = rank("{\"nearness\": {\"source\": \"road_distance\", \"scale\": 2, \"missing\": 0.1}}", "{}",
                doc("i", "a", 0.5, "{}"), doc("i", "b", 0.2, "{}"), doc("i", "c", null, "{}"));
        assertEquals(1.0, item(road, "a").cost(), 0.0);
        assertEquals(Math.exp(-0.5), item(road, "a").nearness(), 1e-12);
        assertEquals(Math.exp(-2), item(road, "b").nearness(), 1e-12);
        assertTrue(item(road, "a").reasons().contains(ReasonCode.RELEVANCE_ABSENT));
        assertEquals(0.1, item(road, "c").nearness(), 0.0);
        assertTrue(item(road, "c").reasons().contains(ReasonCode.NEARNESS_UNKNOWN));

        String geo = """
                {"nearness": {"source": "geo_distance", "field": "loc", "scale": 1000, "decay": "reciprocal", "missing": 0.25}}""";
        RankOutcome out = rank(geo, "{\"origin\": {\"lat\": 0, \"lon\": 0}}",
                doc("i", "here", 1.0, "{\"loc\": {\"lat\": 0, \"lon\": 0}}"),
                doc("i", "array", 1.0, "{\"loc\": [0, 0.009]}"),
                doc("i", "text", 1.0, "{\"loc\": \"0.009,0\"}"),
                doc("i", "many", 1.0, "{\"loc\": [[0, 0.009], [0, 0]]}"),
                doc("i", "none", 1.0, "{}"));
        // 0.009 degrees of arc on a sphere of radius 6,371,008.8 m is about 1000.75 m, so
        // reciprocal decay at scale 1000 gives 1 / (1 + 1.00075), about 0.4998.
        double metres = 6_371_008.8 * Math.toRadians(0.009);
        assertEquals(1.0, item(out, "here").nearness(), 0.0);
        // Object, array and "lat,lon" text forms must all give the same cost; for the multi-point
        // value the cost is that distance, not the zero of its second point.
        for (String id : List.of("array", "text", "many")) {
            assertEquals(metres, item(out, id).cost(), 1e-6);
            assertEquals(1 / (1 + metres / 1000), item(out, id).nearness(), 1e-12);
        }
        assertEquals(0.25, item(out, "none").nearness(), 0.0);
        // An origin that is not a point fails ranking with the path params.origin rather than
        // degrading to the missing value.
        InvalidPolicyException bad = assertThrows(InvalidPolicyException.class,
                () -> rank(geo, "{\"origin\": \"north\"}", doc("i", "a", 1.0, "{}")));
        assertEquals("params.origin", bad.path());

        // Linear decay is 1 − cost/scale clamped at 0: 4 minutes at scale 10 gives 0.6, 15 gives
        // 0, and a negative value counts as unknown.
        RankOutcome field = rank("{\"nearness\": {\"source\": \"field\", \"field\": \"minutes\", \"scale\": 10, \"decay\": \"linear\"}}",
                "{}", doc("i", "a", 1.0, "{\"minutes\": 4}"), doc("i", "b", 1.0, "{\"minutes\": 15}"), doc("i", "c", 1.0, "{\"minutes\": -1}"));
        assertEquals(0.6, item(field, "a").nearness(), 1e-12);
        assertEquals(0.0, item(field, "b").nearness(), 0.0);
        assertTrue(item(field, "c").reasons().contains(ReasonCode.NEARNESS_UNKNOWN));
    }

    /**
     * With with_kids true both features count: kids matches (1) at weight 2 and stars 2.5 over
     * scale 5 gives 0.5 at weight 1, so fit is (2 + 0.5) / 3, about 0.833. With the gate closed no
     * feature applies, and fit falls back to the missing value 0.3 with FIT_NOT_APPLICABLE.
     */
    @Test
    public void gatedFitFeaturesCountOnlyWhenTheirGateIsOpen() {
        String policy = """
                {"weights": {"relevance": 0, "nearness": 0, "fit": 1},
                 "fit": {"missing": 0.3, "features": [
                   {"id": "kids", "field": "kids_menu", "op": "eq", "value": true, "weight": 2, "requires_param": "with_kids"},
                   {"id": "stars", "score_field": "stars", "scale": 5, "requires_param": "with_kids"}]}}""";
        RankCandidate doc = doc("i", "a", 1.0, "{\"kids_menu\": true, \"stars\": 2.5}");
        RankedItem open = rank(policy, "{\"with_kids\": true}", doc).ranked().get(0);
        assertEquals((2 * 1.0 + 0.5) / 3, open.fit(), 1e-12);
        assertEquals(List.of("fit:kids", "fit:stars"), open.rulesFired());
        assertTrue(open.reasons().contains(ReasonCode.FIT));
        RankedItem shut = rank(policy, "{\"with_kids\": false}", doc).ranked().get(0);
        assertEquals(0.3, shut.fit(), 0.0);
        assertTrue(shut.reasons().contains(ReasonCode.FIT_NOT_APPLICABLE));
    }

    /**
     * For p, 5 stars × 0.1 = 0.5 is cut to the rule cap 0.3, and with local's 0.3 the 0.6 total is
     * cut to max_total_boost 0.5, raising BOOST_CAPPED. For q, 2.5 × 0.1 = 0.25 stays under both
     * caps. Labels join their detail with " · ", and 5.0 prints as "5". Boost labels come before
     * label rules, and rulesFired follows the same order.
     */
    @Test
    public void boostsAreClampedAndCappedAndLabelsCarryTheirDetail() {
        RankOutcome out = rank("""
                {"weights": {"relevance": 0, "nearness": 0}, "max_total_boost": 0.5,
                 "boosts": [
                   {"id": "rating", "when": [{"field": "stars", "op": "exists"}],
                    "amount_from": {"field": "stars", "scale": 0.1, "cap": 0.3}, "label": "Top rated", "label_detail_field": "stars"},
                   {"id": "local", "when": [{"field": "local", "op": "eq", "value": true}], "amount": 0.3, "label": "Local"}],
                 "labels": [{"id": "new", "when": [{"field": "new", "op": "eq", "value": true}], "label": "New",
                             "label_detail_field": "opened"}]}""", "{}",
                doc("i", "p", 1.0, "{\"stars\": 5.0, \"local\": true}"),
                doc("i", "q", 1.0, "{\"stars\": 2.5, \"new\": true, \"opened\": \"2024\"}"),
                doc("i", "r", 1.0, "{}"));
        RankedItem p = item(out, "p");
        assertEquals(Map.of("rating", 0.3, "local", 0.3), p.boosts());
        assertEquals(0.5, p.boost(), 0.0);
        assertTrue(p.reasons().containsAll(List.of(ReasonCode.BOOSTED, ReasonCode.BOOST_CAPPED, ReasonCode.LABELLED)));
        assertEquals(List.of("Top rated · 5", "Local"), p.labels());
        RankedItem q = item(out, "q");
        assertEquals(0.25, q.boost(), 1e-12);
        assertFalse(q.reasons().contains(ReasonCode.BOOST_CAPPED));
        assertEquals(List.of("Top rated · 2.5", "New · 2024"), q.labels());
        assertEquals(List.of("boost:rating", "label:new"), q.rulesFired());
        assertTrue(item(out, "r").labels().isEmpty());
        assertFalse(item(out, "r").reasons().contains(ReasonCode.LABELLED));
    }

    /**
     * The promo class names a boost of amount 0, so it changes no score and only the fair-share
     * pass moves items. b, second by score, is held until c is placed, and is then placed anyway
     * because only promo items remain, so it carries both FAIR_SHARE_HELD and FAIR_SHARE_RELAXED.
     * d must not be marked held.
     */
    @Test
    public void fairShareAndDiversityHoldItemsBackOrRelaxWhenNothingFits() {
        RankOutcome fair = rank("""
                {"boosts": [{"id": "promo", "when": [{"field": "promo", "op": "eq", "value": true}], "amount": 0, "label": "Ad"}],
                 "fair_share": {"class": "promo", "max_share": 0.34, "window": 3}}""", "{}",
                doc("i", "a", 0.9, "{\"promo\": true}"), doc("i", "b", 0.8, "{\"promo\": true}"),
                doc("i", "c", 0.7, "{}"), doc("i", "d", 0.6, "{\"promo\": true}"));
        assertEquals(List.of("a@i", "c@i", "b@i", "d@i"), ids(fair));
        assertTrue(item(fair, "b").reasons().containsAll(List.of(ReasonCode.FAIR_SHARE_HELD, ReasonCode.FAIR_SHARE_RELAXED)));
        assertTrue(item(fair, "b").rulesFired().contains("fair_share:promo"));
        assertFalse(item(fair, "d").reasons().contains(ReasonCode.FAIR_SHARE_HELD));

        // With one item per cuisine in any window of 2, b waits behind thai c. In the relaxed case
        // b's array contains "mex", so it conflicts with a, yet nothing else is left to place it
        // behind.
        String diversity = "{\"diversity\": [{\"id\": \"cuisine\", \"field\": \"cuisine\", \"max_per_value\": 1, \"window\": 2}]}";
        RankOutcome held = rank(diversity, "{}", doc("i", "a", 0.9, "{\"cuisine\": \"mex\"}"),
                doc("i", "b", 0.8, "{\"cuisine\": \"mex\"}"), doc("i", "c", 0.7, "{\"cuisine\": \"thai\"}"));
        assertEquals(List.of("a@i", "c@i", "b@i"), ids(held));
        assertTrue(item(held, "b").reasons().contains(ReasonCode.DIVERSITY_HELD));
        RankOutcome relaxed = rank(diversity, "{}", doc("i", "a", 0.9, "{\"cuisine\": \"mex\"}"),
                doc("i", "b", 0.8, "{\"cuisine\": [\"mex\", \"tex\"]}"));
        assertEquals(List.of("a@i", "b@i"), ids(relaxed));
        assertTrue(item(relaxed, "b").reasons().contains(ReasonCode.DIVERSITY_RELAXED));
    }

    /**
     * The two copies of a@i collapse to the 0.9 hit, whose source is {"v": 2}; b@i and b@j stay
     * distinct, and c fails the ne filter while items without open pass through if_missing. Six
     * inputs therefore give four ranked items. Seed 7 makes the shuffle repeatable; the order and
     * fingerprint must not change, while other params must give a different fingerprint.
     */
    @Test
    public void duplicatesCollapseAndTheFingerprintIgnoresInputOrder() {
        RankPolicy policy = policy("""
                {"filters": [{"id": "open", "all": [{"field": "open", "op": "ne", "value": false, "if_missing": "pass"}]}],
                 "boosts": [{"id": "promo", "when": [{"field": "promo", "op": "eq", "value": true}], "amount": 0.2, "label": "Ad"}]}""");
        List<RankCandidate> candidates = new ArrayList<>(List.of(
                doc("i", "a", 0.5, "{\"promo\": true}"), doc("i", "a", 0.9, "{\"v\": 2}"), doc("i", "b", 0.7, "{}"),
                doc("j", "b", 0.7, "{}"), doc("i", "c", 0.6, "{\"open\": false}"), doc("i", "d", 0.9, "{\"promo\": true}")));
        RankOutcome first = RankEngine.rank(policy, candidates, false, Map.of());
        assertEquals(Map.of("v", 2), item(first, "a").candidate().source());
        assertEquals(4, first.ranked().size());
        String fingerprint = first.fingerprint(policy.hash(), Map.of());
        Collections.shuffle(candidates, new Random(7));
        RankOutcome again = RankEngine.rank(policy, candidates, false, Map.of());
        assertEquals(ids(first), ids(again));
        assertEquals(fingerprint, again.fingerprint(policy.hash(), Map.of()));
        assertNotEquals(fingerprint, again.fingerprint(policy.hash(), Map.of("x", 1)));
        // The policy hash must ignore key order and treat 1 and 1.0 as equal.
        assertEquals(policy("{\"max_total_boost\": 1, \"weights\": {\"fit\": 0.5, \"relevance\": 1}}").hash(),
                policy("{\"weights\": {\"relevance\": 1.0, \"fit\": 0.5}, \"max_total_boost\": 1.0}").hash());
    }

    /**
     * With no params, the missing names are listed sorted: budget from the filter, origin from geo
     * nearness and tier from the boost. party is not required until with_kids is true, and setting
     * it false again lets the check pass.
     */
    @Test
    public void checkParamsNamesEveryMissingParam() {
        RankPolicy policy = policy("""
                {"nearness": {"source": "geo_distance", "field": "loc", "scale": 1000},
                 "filters": [{"id": "cheap", "all": [{"field": "price", "op": "lte", "param": "budget"}]}],
                 "boosts": [{"id": "tier", "when": [{"field": "tier", "op": "eq", "param": "tier"}], "amount": 0.1, "label": "Tier"}],
                 "fit": {"features": [{"id": "seats", "field": "seats", "op": "gte", "param": "party", "requires_param": "with_kids"}]}}""");
        InvalidPolicyException e = assertThrows(InvalidPolicyException.class, () -> policy.checkParams(Map.of()));
        assertEquals("params", e.path());
        assertTrue(e.getMessage(), e.getMessage().endsWith("[budget, origin, tier]"));
        Map<String, Object> given = json("{\"budget\": 1, \"origin\": \"0,0\", \"tier\": \"gold\", \"with_kids\": true}");
        e = assertThrows(InvalidPolicyException.class, () -> policy.checkParams(given));
        assertTrue(e.getMessage(), e.getMessage().endsWith("[party]"));
        given.put("with_kids", false);
        policy.checkParams(given);
    }

    /**
     * Each case names where parsing must fail: a misspelt weight key, an unknown op, a rule id
     * used twice (reported at the root), a fair-share class that names a filter rather than a
     * boost, and an unknown section. The JSON is passed as the assertion message, so a failure
     * shows which case broke.
     */
    @Test
    public void parseErrorsNameTheirPath() {
        Map<String, String> cases = Map.of(
                "{\"weights\": {\"relevence\": 1}}", "policy.weights",
                "{\"filters\": [{\"id\": \"f\", \"all\": [{\"field\": \"a\", \"op\": \"like\", \"value\": 1}]}]}", "policy.filters[0].all[0].op",
                "{\"boosts\": [{\"id\": \"x\", \"when\": [{\"field\": \"a\", \"op\": \"exists\"}], \"amount\": 0.1, \"label\": \"X\"},"
                        + " {\"id\": \"x\", \"when\": [{\"field\": \"b\", \"op\": \"exists\"}], \"amount\": 0.1, \"label\": \"Y\"}]}", "policy",
                "{\"filters\": [{\"id\": \"open\", \"all\": [{\"field\": \"a\", \"op\": \"exists\"}]}],"
                        + " \"fair_share\": {\"class\": \"open\", \"max_share\": 0.5, \"window\": 2}}", "policy.fair_share.class",
                "{\"pricing\": {\"enabled\": true}}", "policy.pricing.enabled");
        cases.forEach((json, path) -> assertEquals(json, path,
                assertThrows(InvalidPolicyException.class, () -> policy(json)).path()));
    }
}
