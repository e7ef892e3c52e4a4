/*
 * Carries an arbitrary string-keyed map as an action response. The map passed in, or read from the
 * transport stream, is written back with writeMap and rendered with builder.map, so the wire form
 * and the JSON body hold the same entries.
 */
package io.obronor.rank.action;

import org.opensearch.core.action.ActionResponse;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.ToXContentObject;
import org.opensearch.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/** Generic response that renders an arbitrary JSON object verbatim. */
public class MapResponse extends ActionResponse implements ToXContentObject {

    private final Map<String, Object> body;

    public MapResponse(Map<String, Object> body) {
        this.body = body;
    }

    /**
     * The map must be read in the same position that writeTo writes it; any field added later has
     * to be added to both in the same order.
     */
    public MapResponse(StreamInput in) throws IOException {
        super(in);
        this.body = in.readMap();
    }

    public Map<String, Object> body() {
        return body;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeMap(body);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        return builder.map(body);
    }
}
