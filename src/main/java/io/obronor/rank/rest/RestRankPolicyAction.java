/*
 * Maps the policy REST routes onto three transport actions. PUT or POST with a body becomes a put,
 * DELETE becomes a delete, and every GET, including the base route without an id, becomes a get
 * that may carry a numeric version. Each branch builds a RankPolicyRequest from the path id, an
 * optional version and an optional policy map, and hands it to the node client.
 */
package io.obronor.rank.rest;

import io.obronor.rank.action.DeleteRankPolicyAction;
import io.obronor.rank.action.GetRankPolicyAction;
import io.obronor.rank.action.PutRankPolicyAction;
import io.obronor.rank.action.RankPolicyRequest;
import org.opensearch.transport.client.node.NodeClient;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;
import org.opensearch.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/** Versioned policy CRUD: {@code PUT|POST|GET /_plugins/_rank/policy/{id}} (+ version query param), {@code DELETE ...}, and list. */
public class RestRankPolicyAction extends BaseRestHandler {
    public static final String BASE = "/_plugins/_rank/policy";

    @Override
    public String getName() {
        return "rank_policy_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.PUT, BASE + "/{id}"),
                new RestHandler.Route(RestRequest.Method.POST, BASE + "/{id}"),
                new RestHandler.Route(RestRequest.Method.GET, BASE + "/{id}"),
                new RestHandler.Route(RestRequest.Method.DELETE, BASE + "/{id}"),
                new RestHandler.Route(RestRequest.Method.GET, BASE));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // This is null on the base GET route, which has no {id} segment.
        String id = request.param("id");
        switch (request.method()) {
            case PUT, POST -> {
                if (request.hasContent() == false) {
                    throw new IllegalArgumentException("a policy body is required");
                }
                Map<String, Object> policy;
                try (XContentParser parser = request.contentParser()) {
                    policy = parser.map();
                }
                // The version is always null on writes, so any version query parameter is ignored
                // here.
                RankPolicyRequest put = new RankPolicyRequest(id, null, policy);
                return channel -> client.execute(PutRankPolicyAction.INSTANCE, put, new RestToXContentListener<>(channel));
            }
            case DELETE -> {
                // A delete carries neither a version nor a body.
                RankPolicyRequest delete = new RankPolicyRequest(id, null, null);
                return channel -> client.execute(DeleteRankPolicyAction.INSTANCE, delete, new RestToXContentListener<>(channel));
            }
            // Only GET reaches this branch, since the routes register no other method.
            default -> {
                String v = request.param("version");
                Long version;
                try {
                    // An absent parameter stays null rather than taking a default; a value like
                    // "abc" becomes an illegal-argument error that names the bad input.
                    version = v == null ? null : Long.parseLong(v);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("[version] must be an integer, got [" + v + "]");
                }
                RankPolicyRequest get = new RankPolicyRequest(id, version, null);
                return channel -> client.execute(GetRankPolicyAction.INSTANCE, get, new RestToXContentListener<>(channel));
            }
        }
    }
}
