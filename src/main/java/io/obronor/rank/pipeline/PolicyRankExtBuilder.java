/*
 * Carries the request parameters a policy's rules read into a search that runs through the
 * policy_rank response processor: "ext": {"policy_rank": {"params": {...}}}. parse accepts only
 * params, and writeTo and the stream constructor keep the same order.
 */
package io.obronor.rank.pipeline;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;
import org.opensearch.search.SearchExtBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/** The {@code policy_rank} search ext: the params for the policy's rules. */
public class PolicyRankExtBuilder extends SearchExtBuilder {

    public static final String NAME = "policy_rank";

    private final Map<String, Object> params;

    public PolicyRankExtBuilder(Map<String, Object> params) {
        this.params = params;
    }

    public PolicyRankExtBuilder(StreamInput in) throws IOException {
        this.params = in.readMap();
    }

    public Map<String, Object> params() {
        return params;
    }

    @SuppressWarnings("unchecked")
    public static PolicyRankExtBuilder parse(XContentParser parser) throws IOException {
        Map<String, Object> body = parser.map();
        for (String key : body.keySet()) {
            if (!key.equals("params")) {
                throw new IllegalArgumentException("unknown field [" + key + "] in [" + NAME + "]; allowed: [params]");
            }
        }
        Object params = body.get("params");
        if (params != null && !(params instanceof Map)) {
            throw new IllegalArgumentException("[" + NAME + ".params] must be an object");
        }
        return new PolicyRankExtBuilder(params == null ? Map.of() : (Map<String, Object>) params);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeMap(params);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params xParams) throws IOException {
        return builder.startObject(NAME).field("params", params).endObject();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PolicyRankExtBuilder other && Objects.equals(params, other.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(params);
    }
}
