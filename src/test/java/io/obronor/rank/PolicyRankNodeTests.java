/*
 * Starts one in-process node with the plug-in and drives each of its entry points against it: the
 * policy REST handler for storing, versioning, listing and deleting policies, the rank REST action
 * over an indexed set of places, a search pipeline using the policy_rank response processor, the
 * agent tool found through ServiceLoader, and the transport actions run under different tenants.
 * REST calls go to the plug-in's own handlers through fake requests and channels, not over HTTP.
 * Three tests index the same five places and store the shared POLICY as restaurants, then check
 * the order ranking gives for PARAMS and the errors bad input must raise.
 */
package io.obronor.rank;

import io.obronor.rank.action.GetRankPolicyAction;
import io.obronor.rank.action.MapResponse;
import io.obronor.rank.action.PutRankPolicyAction;
import io.obronor.rank.action.RankPolicyRequest;
import io.obronor.rank.rest.RestRankAction;
import io.obronor.rank.rest.RestRankPolicyAction;
import io.obronor.rank.store.RankPolicyStore;
import io.obronor.rank.tool.RankTool;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.search.PutSearchPipelineRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.PlainActionFuture;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.common.util.concurrent.ThreadContext;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.common.bytes.BytesArray;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.ml.common.spi.MLCommonsExtension;
import org.opensearch.ml.common.spi.tools.Tool;
import org.opensearch.plugins.Plugin;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.RestRequest.Method;
import org.opensearch.rest.RestResponse;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.test.OpenSearchSingleNodeTestCase;
import org.opensearch.test.rest.FakeRestChannel;
import org.opensearch.test.rest.FakeRestRequest;
import org.opensearch.transport.client.node.NodeClient;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/** Every job through one node that loads the plug-in as a node does. */
public class PolicyRankNodeTests extends OpenSearchSingleNodeTestCase {

    /**
     * The expected orders below rest on this policy and the places data: d is the only closed
     * place, so the open filter drops it; a and c are the promoted ones the promo boost and the
     * fair_share class cover; and a, b and e are all mexican, more than the cuisine rule's
     * max_per_value of 2.
     */
    static final String POLICY = """
            {"weights": {"relevance": 0.5, "nearness": 0.3, "fit": 0.2},
             "nearness": {"source": "geo_distance", "field": "location", "scale": 2000},
             "fit": {"features": [{"id": "seats", "field": "seats", "op": "gte", "param": "party"}]},
             "filters": [{"id": "open", "all": [{"field": "open", "op": "eq", "value": true}]}],
             "boosts": [{"id": "promo", "when": [{"field": "promoted", "op": "eq", "value": true}], "amount": 0.2, "label": "Sponsored"}],
             "fair_share": {"class": "promo", "max_share": 0.34, "window": 3},
             "diversity": [{"id": "cuisine", "field": "cuisine", "max_per_value": 2, "window": 5}]}""";
    /**
     * The origin sits exactly on d, and party 4 passes the seats feature's gte test for a (6), c
     * (8), d (10) and e (4) but not for b with 2 seats.
     */
    static final String PARAMS = "{\"origin\": {\"lat\": 32.7, \"lon\": -117.2}, \"party\": 4}";

    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return List.of(PolicyRankModulePlugin.class);
    }

    /**
     * Key order is kept, but maps compare equal whatever their order, so stored policy bodies can
     * be checked against the parsed POLICY with assertEquals.
     */
    private static Map<String, Object> json(String json) {
        return XContentHelper.convertToMap(JsonXContent.jsonXContent, json, true);
    }

    /** Runs one REST call through the plug-in's own handler and returns the answer. */
    private RestResponse rest(BaseRestHandler handler, Method method, Map<String, String> params, String body) throws Exception {
        // The channel has detailed errors on and waits for exactly one response.
        FakeRestRequest.Builder builder = new FakeRestRequest.Builder(xContentRegistry()).withMethod(method).withParams(params);
        if (body != null) {
            builder.withContent(new BytesArray(body), MediaTypeRegistry.JSON);
        }
        FakeRestRequest request = builder.build();
        FakeRestChannel channel = new FakeRestChannel(request, true, 1);
        // An exception the handler throws while reading the request leaves this method directly,
        // which the expectThrows checks rely on; answers that come later through the client are
        // awaited by assertBusy.
        handler.handleRequest(request, channel, getInstanceFromNode(NodeClient.class));
        assertBusy(() -> assertNotNull(channel.capturedResponse()));
        return channel.capturedResponse();
    }

    private Map<String, Object> ok(RestResponse response) {
        // The response body is the assertion message, so a wrong status shows what the server
        // said.
        assertEquals(response.content().utf8ToString(), RestStatus.OK, response.status());
        return json(response.content().utf8ToString());
    }

    private Map<String, Object> policy(Method method, String id, String body) throws Exception {
        // A null id sends no id parameter, which asks the handler for the policy list.
        return ok(rest(new RestRankPolicyAction(), method, id == null ? Map.of() : Map.of("id", id), body));
    }

    private void indexPlaces() {
        // IMMEDIATE refresh makes the five places searchable as soon as the bulk returns.
        var bulk = client().prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        String[] docs = {
            "a", "{\"name\": \"taco shop\", \"cuisine\": \"mexican\", \"seats\": 6, \"open\": true, \"promoted\": true, \"location\": {\"lat\": 32.701, \"lon\": -117.201}}",
            "b", "{\"name\": \"taco bar\", \"cuisine\": \"mexican\", \"seats\": 2, \"open\": true, \"promoted\": false, \"location\": {\"lat\": 32.71, \"lon\": -117.21}}",
            "c", "{\"name\": \"sushi\", \"cuisine\": \"japanese\", \"seats\": 8, \"open\": true, \"promoted\": true, \"location\": {\"lat\": 32.72, \"lon\": -117.22}}",
            "d", "{\"name\": \"diner\", \"cuisine\": \"american\", \"seats\": 10, \"open\": false, \"promoted\": false, \"location\": {\"lat\": 32.7, \"lon\": -117.2}}",
            "e", "{\"name\": \"taco truck\", \"cuisine\": \"mexican\", \"seats\": 4, \"open\": true, \"promoted\": false, \"location\": {\"lat\": 32.705, \"lon\": -117.205}}"};
        // The array alternates id and source, hence the step of two.
        for (int i = 0; i < docs.length; i += 2) {
            bulk.add(client().prepareIndex("places").setId(docs[i]).setSource(docs[i + 1], MediaTypeRegistry.JSON));
        }
        assertFalse(bulk.get().hasFailures());
    }

    @SuppressWarnings("unchecked")
    private static List<String> resultIds(Map<String, Object> body, String key) {
        return ((List<Map<String, Object>>) body.get(key)).stream().map(r -> (String) r.get("id")).toList();
    }

    public void testPolicyLifeCycleOverRest() throws Exception {
        Map<String, Object> created = policy(Method.PUT, "life", POLICY);
        assertEquals(1, created.get("policy_version"));
        assertEquals("created", created.get("result"));
        // The POST stores version 2 with this body as the whole policy: the GET below returns only
        // the description, none of version 1's weights.
        Map<String, Object> updated = policy(Method.POST, "life", "{\"description\": \"v2\"}");
        assertEquals(2, updated.get("policy_version"));
        assertEquals("updated", updated.get("result"));
        assertEquals(Map.of("description", "v2"), policy(Method.GET, "life", null).get("policy"));
        // Version 1 stays readable by number with its original hash and body.
        Map<String, Object> first = ok(rest(new RestRankPolicyAction(), Method.GET, Map.of("id", "life", "version", "1"), null));
        assertEquals(created.get("policy_hash"), first.get("policy_hash"));
        assertEquals(json(POLICY), first.get("policy"));
        assertTrue(resultIdsOf(policy(Method.GET, null, null)).contains("life"));

        // Deleting adds version 3 instead of erasing the old ones; afterwards the id, a second
        // delete and even version 3 itself answer 404, and the list drops the id.
        Map<String, Object> deleted = policy(Method.DELETE, "life", null);
        assertEquals(3, deleted.get("policy_version"));
        assertEquals(true, deleted.get("deleted"));
        assertEquals("deleted", deleted.get("result"));
        assertEquals(RestStatus.NOT_FOUND, rest(new RestRankPolicyAction(), Method.DELETE, Map.of("id", "life"), null).status());
        assertEquals(RestStatus.NOT_FOUND, rest(new RestRankPolicyAction(), Method.GET, Map.of("id", "life"), null).status());
        assertEquals(RestStatus.NOT_FOUND,
                rest(new RestRankPolicyAction(), Method.GET, Map.of("id", "life", "version", "3"), null).status());
        assertFalse(resultIdsOf(policy(Method.GET, null, null)).contains("life"));
        // Putting the id again continues at version 4 instead of starting over.
        assertEquals(4, policy(Method.PUT, "life", POLICY).get("policy_version"));

        // A non-numeric version is thrown by the handler itself, while 0 is answered with 400; the
        // id _bad and a fit weight of 11 are refused too, the latter naming the field path in its
        // message.
        expectThrows(IllegalArgumentException.class,
                () -> rest(new RestRankPolicyAction(), Method.GET, Map.of("id", "life", "version", "abc"), null));
        assertEquals(RestStatus.BAD_REQUEST,
                rest(new RestRankPolicyAction(), Method.GET, Map.of("id", "life", "version", "0"), null).status());
        assertEquals(RestStatus.BAD_REQUEST, rest(new RestRankPolicyAction(), Method.PUT, Map.of("id", "_bad"), POLICY).status());
        RestResponse bad = rest(new RestRankPolicyAction(), Method.PUT, Map.of("id", "x"), "{\"weights\": {\"fit\": 11}}");
        assertEquals(RestStatus.BAD_REQUEST, bad.status());
        assertTrue(bad.content().utf8ToString().contains("[policy.weights.fit]"));

        // Writes 10,000 raw version documents for one id straight into the store's index, with ids
        // of the form scope#id#version in the default scope these tenant-less calls use; 10,000 is
        // also the default search result window, and the list must still show both busy and life.
        var versions = client().prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (int v = 1; v <= 10_000; v++) {
            versions.add(client().prepareIndex(RankPolicyStore.INDEX).setId("default#busy#" + v).setSource(Map.of("scope", "default",
                    "policy_id", "busy", "version", v, "policy_hash", "h", "created_at", 0, "deleted", false, "policy", Map.of())));
        }
        assertFalse(versions.get().hasFailures());
        assertTrue(resultIdsOf(policy(Method.GET, null, null)).containsAll(List.of("busy", "life")));
    }

    @SuppressWarnings("unchecked")
    private static List<String> resultIdsOf(Map<String, Object> list) {
        return ((List<Map<String, Object>>) list.get("policies")).stream().map(p -> (String) p.get("policy_id")).toList();
    }

    public void testRankOverIndexedDocumentsRepeatsItsFingerprint() throws Exception {
        indexPlaces();
        policy(Method.PUT, "restaurants", POLICY);
        String request = "{\"policy_id\": \"restaurants\", \"index\": \"places\", \"params\": " + PARAMS + ", \"size\": 3}";
        // With size 3 the answer holds a, e and c; b, fourth in the pipeline test's order, falls
        // past the size, d appears under excluded, and total_hits still counts all five.
        Map<String, Object> body = ok(rest(new RestRankAction(), Method.POST, Map.of(), request));
        assertEquals(List.of("a", "e", "c"), resultIds(body, "results"));
        assertEquals(List.of("d"), resultIds(body, "excluded"));
        assertEquals(5L, ((Number) body.get("total_hits")).longValue());
        // c, the third, carries fair_share_relaxed among its reasons and comes back with its
        // source.
        Map<String, Object> third = ((List<Map<String, Object>>) (List<?>) body.get("results")).get(2);
        assertTrue(((List<?>) third.get("reasons")).contains("fair_share_relaxed"));
        assertEquals("sushi", ((Map<?, ?>) third.get("source")).get("name"));
        // Sending the same body by GET must give the same decision fingerprint.
        assertEquals(body.get("decision_fingerprint"),
                ok(rest(new RestRankAction(), Method.GET, Map.of(), request)).get("decision_fingerprint"));

        RestResponse missing = rest(new RestRankAction(), Method.POST, Map.of(),
                "{\"policy_id\": \"restaurants\", \"index\": \"places\", \"params\": {\"party\": 4}}");
        assertEquals(RestStatus.BAD_REQUEST, missing.status());
        assertTrue(missing.content().utf8ToString().contains("[origin]"));
        // An unknown top-level field such as indices is thrown by the handler rather than answered
        // with a status.
        expectThrows(IllegalArgumentException.class,
                () -> rest(new RestRankAction(), Method.POST, Map.of(), "{\"policy_id\": \"restaurants\", \"indices\": \"places\"}"));
        // A blank index and size 0 are both reported in one 400, so validation reports more than
        // one problem at a time; 0 is below the allowed range of 1 to 1000.
        RestResponse invalid = rest(new RestRankAction(), Method.POST, Map.of(), "{\"policy_id\": \"restaurants\", \"index\": \" \", \"size\": 0}");
        assertEquals(RestStatus.BAD_REQUEST, invalid.status());
        assertTrue(invalid.content().utf8ToString().contains("[index] is required"));
        assertTrue(invalid.content().utf8ToString().contains("[size] must be in [1, 1000]"));
    }

    /**
     * stashContext empties the thread context for the call and restores it when closed, so a
     * tenant set here never leaks into later calls, and a null tenant runs with no org id at all.
     * The transport actions run directly, past the REST layer.
     */
    private MapResponse as(String tenant, ThreadContext context, RankPolicyRequest request, boolean put) {
        try (ThreadContext.StoredContext ignored = context.stashContext()) {
            if (tenant != null) {
                context.putTransient("attr.internal.org_id", tenant);
            }
            return client().execute(put ? PutRankPolicyAction.INSTANCE : GetRankPolicyAction.INSTANCE, request).actionGet();
        }
    }

    /**
     * Two tenants store different bodies under the same id; each reads back only its own, and
     * tenant names match whatever their case, as ACME and beta show.
     */
    public void testTenantsNeverSeeEachOthersPolicies() {
        ThreadContext context = client().threadPool().getThreadContext();
        as("acme", context, new RankPolicyRequest("scoped", null, json(POLICY)), true);
        as("Beta", context, new RankPolicyRequest("scoped", null, json("{}")), true);
        assertEquals(json(POLICY), as("ACME", context, new RankPolicyRequest("scoped", null, null), false).body().get("policy"));
        assertEquals(Map.of(), as("beta", context, new RankPolicyRequest("scoped", null, null), false).body().get("policy"));
        // With no tenant the lookup runs in another scope and finds nothing, which is a 404.
        OpenSearchStatusException none = expectThrows(OpenSearchStatusException.class,
                () -> as(null, context, new RankPolicyRequest("scoped", null, null), false));
        assertEquals(RestStatus.NOT_FOUND, none.status());
        // A tenant name containing #, the character that joins the parts of the store's document
        // ids, is answered with 403.
        OpenSearchStatusException malformed = expectThrows(OpenSearchStatusException.class,
                () -> as("acme#beta", context, new RankPolicyRequest(null, null, null), false));
        assertEquals(RestStatus.FORBIDDEN, malformed.status());
    }

    private SearchResponse searchRanked(String params) throws Exception {
        // match_all fits all five places within the default page size, so every place reaches the
        // processor.
        SearchSourceBuilder source = SearchSourceBuilder.fromXContent(createParser(JsonXContent.jsonXContent,
                "{\"query\": {\"match_all\": {}}, \"ext\": {\"policy_rank\": {\"params\": " + params + "}}}"));
        return client().search(new SearchRequest("places").source(source).pipeline("ranked")).actionGet();
    }

    public void testSearchPipelineReranksHits() throws Exception {
        indexPlaces();
        policy(Method.PUT, "restaurants", POLICY);
        // The pipeline names only policy_id, so the processor looks the policy up with no version.
        client().admin().cluster().putSearchPipeline(new PutSearchPipelineRequest("ranked", new BytesArray(
                "{\"response_processors\": [{\"policy_rank\": {\"policy_id\": \"restaurants\"}}]}"), MediaTypeRegistry.JSON)).actionGet();
        SearchResponse response = searchRanked(PARAMS);
        // All four open places come back in the rank action's order with b after them; d is
        // dropped yet total hits stays 5, and max score is the first hit's new score.
        assertEquals(List.of("a", "e", "c", "b"), Arrays.stream(response.getHits().getHits()).map(SearchHit::getId).toList());
        assertEquals(5, response.getHits().getTotalHits().value());
        assertEquals(response.getHits().getAt(0).getScore(), response.getHits().getMaxScore(), 0f);
        assertTrue(response.getHits().getAt(1).getScore() < response.getHits().getAt(0).getScore());

        // A policy_version of 0 fails when the pipeline is put, with the factory's message.
        Exception config = expectThrows(Exception.class, () -> client().admin().cluster().putSearchPipeline(new PutSearchPipelineRequest("bad",
                new BytesArray("{\"response_processors\": [{\"policy_rank\": {\"policy_id\": \"restaurants\", \"policy_version\": 0}}]}"),
                MediaTypeRegistry.JSON)).actionGet());
        assertTrue(config.getMessage(), config.getMessage().contains("[policy_version] must be at least 1"));
        // A failure while ranking reaches the search caller as an exception carrying the engine's
        // message.
        Exception missing = expectThrows(Exception.class, () -> searchRanked("{\"party\": 4}"));
        assertTrue(missing.getMessage(), missing.getMessage().contains("[origin]"));
    }

    public void testAgentToolRanksThroughMlCommonsExtension() throws Exception {
        indexPlaces();
        policy(Method.PUT, "restaurants", POLICY);
        Tool tool = null;
        // Finds the tool through ServiceLoader over MLCommonsExtension, taking the factory whose
        // default type is RankTool.TYPE.
        for (MLCommonsExtension extension : ServiceLoader.load(MLCommonsExtension.class)) {
            for (Tool.Factory<? extends Tool> factory : extension.getToolFactories()) {
                if (factory.getDefaultType().equals(RankTool.TYPE)) {
                    tool = factory.create(Map.of());
                }
            }
        }
        assertNotNull(tool);
        // Tool parameters are all strings, so params is the JSON text of PARAMS and size is "2";
        // the answer is JSON text whose results start like the rank action's, a then e.
        Map<String, String> parameters = Map.of("policy_id", "restaurants", "index", "places", "params", PARAMS, "size", "2");
        assertTrue(tool.validate(parameters));
        PlainActionFuture<String> answer = PlainActionFuture.newFuture();
        tool.run(parameters, answer);
        assertEquals(List.of("a", "e"), resultIds(json(answer.actionGet()), "results"));

        // validate returns false rather than throwing for a blank policy_id.
        assertFalse(tool.validate(Map.of("policy_id", " ", "index", "places")));
        PlainActionFuture<String> malformed = PlainActionFuture.newFuture();
        // run reports a bad query through the listener, not by throwing, so the failure surfaces
        // from actionGet.
        tool.run(Map.of("policy_id", "restaurants", "index", "places", "query", "[1]"), malformed);
        assertTrue(expectThrows(IllegalArgumentException.class, malformed::actionGet).getMessage().contains("[query]"));
    }
}
