/*
 * Exposes ranking over REST. A GET or POST to the rank route must carry a body, which is parsed
 * into a generic map, turned into a RankRequest and executed as RankAction through the node
 * client, with the result rendered back to the channel.
 */
package io.obronor.rank.rest;

import io.obronor.rank.action.RankAction;
import io.obronor.rank.action.RankRequest;
import org.opensearch.transport.client.node.NodeClient;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;
import org.opensearch.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/** Runs a rank request: {@code POST|GET /_plugins/_rank} with a rank request body. */
public class RestRankAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "rank_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_rank"),
                new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_rank"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // This is checked before parsing, so a request with no body fails with an illegal-argument
        // error and never reaches the parser.
        if (request.hasContent() == false) {
            throw new IllegalArgumentException("a rank request body is required");
        }
        Map<String, Object> body;
        // The body is parsed while preparing, not inside the returned consumer, so a malformed
        // body, or one that fromMap rejects, fails before any action runs.
        try (XContentParser parser = request.contentParser()) {
            body = parser.map();
        }
        RankRequest rank = RankRequest.fromMap(body);
        return channel -> client.execute(RankAction.INSTANCE, rank, new RestToXContentListener<>(channel));
    }
}
