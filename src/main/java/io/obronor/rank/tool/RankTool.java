/*
 * Exposes a ranking action as an agent tool. The agent passes string parameters, and toBody turns
 * them into a typed request body: JSON objects are parsed, numbers and booleans are coerced, and
 * unknown keys are dropped. run then sends the resulting RankRequest through the client and gives
 * the listener the response body as a JSON string. The nested Factory keeps the client handed to
 * init and passes it to every tool it creates, so init must run before create or the tool reports
 * itself unconfigured. Name, description and attributes start from the static defaults and can be
 * replaced through the setters.
 */
package io.obronor.rank.tool;

import io.obronor.rank.action.MapResponse;
import io.obronor.rank.action.RankAction;
import io.obronor.rank.action.RankRequest;
import org.opensearch.core.action.ActionListener;
import org.opensearch.transport.client.Client;
import org.opensearch.common.xcontent.LoggingDeprecationHandler;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentParser;
import org.opensearch.ml.common.spi.tools.Tool;
import org.opensearch.ml.common.spi.tools.ToolAnnotation;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ranks candidate documents under a stored, versioned ranking policy: relevance, nearness,
 * bounded boosts, fair-share and diversity caps, with a score breakdown, reason codes and
 * disclosure on every result, and a deterministic decision. Delegates to {@link RankAction};
 * the retrieval runs as the caller.
 */
@ToolAnnotation(RankTool.TYPE)
public class RankTool implements Tool {

    /**
     * Used as the annotation value, the instance's default name and the factory's default type.
     */
    public static final String TYPE = "RankTool";

    static final String DESCRIPTION =
        "Rank candidate documents under a stored, versioned ranking policy. Runs 'query' over "
        + "'index' (as the caller; read permission applies) and orders the hits by the policy: "
        + "relevance (the query score, or a separate 'relevance_query'), nearness (road-network "
        + "cost from a road_distance query, geographic distance, or a cost field) and declared "
        + "fit, plus the policy's bounded boosts, fair-share and diversity caps and hard filters. "
        + "Every result carries a score breakdown, the rules that fired, reason codes and, when "
        + "boosted, its disclosure label; the response carries the policy version and a decision "
        + "fingerprint, and the same inputs always give the same order. Use it when results must "
        + "follow an explicit policy rather than raw search score. Do not use it to search "
        + "without a policy - SearchIndexTool does that - and do not use it to write or change a "
        + "policy, which is an administrative action.";

    /**
     * JSON Schema for the tool's input, stored under the input_schema attribute. Its property
     * names match the keys toBody accepts. additionalProperties false marks every other key
     * invalid in the schema, while toBody itself drops such keys silently.
     */
    static final String INPUT_SCHEMA =
        "{"
            + "\"type\":\"object\","
            + "\"properties\":{"
            + "\"policy_id\":{\"type\":\"string\","
            + "\"description\":\"Id of a stored ranking policy (PUT _plugins/_rank/policy/<id>).\"},"
            + "\"policy_version\":{\"type\":\"integer\",\"minimum\":1,"
            + "\"description\":\"Pin a policy version to replay an earlier decision; the latest version when omitted.\"},"
            + "\"index\":{\"type\":\"string\",\"description\":\"Index, alias or comma-separated list holding the candidates.\"},"
            + "\"query\":{\"type\":\"object\","
            + "\"description\":\"Query DSL selecting the candidates, e.g. road_distance, geo_distance, match or knn. "
            + "Its score is the primary signal. match_all when omitted.\"},"
            + "\"relevance_query\":{\"type\":\"object\","
            + "\"description\":\"Optional query DSL scored over the same candidates for text or vector relevance. "
            + "Use it when 'query' scores by distance.\"},"
            + "\"params\":{\"type\":\"object\","
            + "\"description\":\"Values the policy's rules read, e.g. {\\\"party\\\": 6} or {\\\"origin\\\": {\\\"lat\\\": 32.7, \\\"lon\\\": -117.2}}. "
            + "A missing parameter the policy needs is an error.\"},"
            + "\"candidates\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
            + "\"description\":\"How many hits to rank (default 100).\"},"
            + "\"size\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
            + "\"description\":\"How many ranked results to return (default 10).\"},"
            + "\"include_source\":{\"type\":\"boolean\","
            + "\"description\":\"Return each result's document (default true).\"}"
            + "},"
            + "\"required\":[\"policy_id\",\"index\"],"
            + "\"additionalProperties\":false"
            + "}";

    private final Client client;

    private String name = TYPE;
    private String description = DESCRIPTION;
    /**
     * Seeded with input_schema in the constructor; setAttributes replaces the whole map, including
     * that entry.
     */
    private Map<String, Object> attributes;

    public RankTool(Client client) {
        this.client = client;
        this.attributes = new HashMap<>();
        this.attributes.put("input_schema", INPUT_SCHEMA);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getVersion() {
        // No version is reported; the factory's default version is null as well.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public boolean isConfigured() {
        // Depends only on the client: a tool created before Factory.init received a client reports
        // false here.
        return client != null;
    }

    /**
     * A ranking needs a policy to rank under and an index to draw candidates from.
     */
    @Override
    public boolean validate(Map<String, String> parameters) {
        // Only presence is checked and no values are parsed, so a malformed query or size still
        // fails later in run, through the listener.
        return parameters != null
            && present(parameters.get("policy_id"))
            && present(parameters.get("index"));
    }

    private static boolean present(String s) {
        // Blank strings such as "  " count as absent, the same as null.
        return s != null && !s.isBlank();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        // Errors from toBody or RankRequest.fromMap are caught below and sent to the listener
        // instead of thrown, so callers see a single failure path.
        try {
            RankRequest request = RankRequest.fromMap(toBody(parameters));
            client.execute(RankAction.INSTANCE, request,
                ActionListener.<MapResponse>wrap(
                    response -> {
                        // The response body map is serialized to a JSON string; the unchecked cast
                        // to T means the listener must expect a String.
                        String json =
                            MediaTypeRegistry.JSON.contentBuilder().map(response.body()).toString();
                        listener.onResponse((T) json);
                    },
                    listener::onFailure)
            );
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * Builds the rank request body from the tool's string parameters. The structured ones
     * ({@code query}, {@code relevance_query}, {@code params}) arrive as JSON; everything else is
     * a scalar.
     */
    static Map<String, Object> toBody(Map<String, String> parameters) throws IOException {
        // Null is rejected by throwing here; run turns that into an onFailure call, and validate
        // already answers false for null.
        if (parameters == null) {
            throw new IllegalArgumentException("RankTool requires [policy_id] and [index]");
        }
        // LinkedHashMap keeps the body's keys in the parameters' iteration order.
        Map<String, Object> body = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            // A null value is treated as if the key were absent.
            if (value == null) {
                continue;
            }
            switch (key) {
                // Passed exactly as given, without trimming; blankness is checked only in
                // validate.
                case "policy_id", "index" -> body.put(key, value);
                case "query", "relevance_query", "params" -> body.put(key, parseObject(key, value));
                case "policy_version", "candidates", "size" -> body.put(key, parseLong(key, value));
                // Boolean.parseBoolean is lenient: "TRUE" gives true, while "yes" or "1" silently
                // give false rather than an error.
                case "include_source" -> body.put(key, Boolean.parseBoolean(value.trim()));
                default -> {
                    // Unknown keys are ignored.
                }
            }
        }
        return body;
    }

    /**
     * Parses {@code json} as a JSON object, failing with a message that names the parameter when
     * it is not one.
     */
    private static Map<String, Object> parseObject(String key, String json) throws IOException {
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
            NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, json)) {
            // The first token must open an object: "[1]" or "5" fail here, with the parameter name
            // in the message.
            if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
                throw new IllegalArgumentException("[" + key + "] must be a JSON object");
            }
            return parser.map();
        } catch (RuntimeException e) {
            // Runtime errors from malformed text are rewrapped with the same message and the cause
            // kept; an IOException is not caught and propagates unchanged.
            throw new IllegalArgumentException("[" + key + "] must be a JSON object", e);
        }
    }

    private static long parseLong(String key, String value) {
        try {
            String v = value.trim();
            // A decimal point selects double parsing and truncation toward zero: "10.9" gives 10
            // and "-2.5" gives -2. "1e3" has no point and fails Long.parseLong. The schema's
            // minimum and maximum are not enforced here.
            return v.contains(".") ? (long) Double.parseDouble(v) : Long.parseLong(v);
        } catch (NumberFormatException e) {
            // The message quotes the original, untrimmed text.
            throw new IllegalArgumentException("[" + key + "] must be an integer, got [" + value + "]");
        }
    }

    /**
     * Factory used to construct {@link RankTool} instances for the tool client.
     */
    public static final class Factory implements Tool.Factory<RankTool> {

        /**
         * Singleton shared by every caller, so a client set through init applies to all tools
         * created afterwards.
         */
        private static final Factory INSTANCE = new Factory();
        /**
         * volatile, so a client set by init on one thread is seen by create on another.
         */
        private volatile Client client;

        private Factory() {
        }

        public static Factory getInstance() {
            return INSTANCE;
        }

        public void init(Client client) {
            this.client = client;
        }

        @Override
        public RankTool create(Map<String, Object> params) {
            // Each call builds a fresh tool with the client current at that moment; params is
            // ignored, so name, description and attributes take their defaults.
            return new RankTool(client);
        }

        @Override
        public String getDefaultDescription() {
            return DESCRIPTION;
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return null;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            // Map.of returns an immutable map, unlike the HashMap each instance starts with.
            return Map.of("input_schema", INPUT_SCHEMA);
        }
    }
}
