/*
 * Holds the rank action's input as it moves from the parsed REST body through the transport wire
 * to validation. fromMap rejects unknown keys and wrongly typed values with
 * IllegalArgumentException and fills in defaults for candidates, size and include_source. The
 * constructor normalises indices and params. writeTo and the stream constructor must keep the same
 * field order, and validate enforces required fields and ranges afterwards rather than during
 * parsing.
 */
package io.obronor.rank.action;

import io.obronor.rank.store.RankPolicyStore;
import org.opensearch.action.ActionRequestValidationException;
import org.opensearch.action.ValidateActions;
import org.opensearch.action.ActionRequest;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transport request for the rank action: runs an optional query over the given
 * indices and ranks the candidates with the named rank policy in one call.
 */
public class RankRequest extends ActionRequest {

    /** Default number of candidates fetched for ranking. */
    public static final int DEFAULT_CANDIDATES = 100;
    /** Upper bound for both {@code candidates} and {@code size}. */
    public static final int MAX_CANDIDATES = 1000;
    public static final int DEFAULT_SIZE = 10;

    private final String policyId;
    private final Long policyVersion;
    private final List<String> indices;
    private final Map<String, Object> query;          // optional
    private final Map<String, Object> relevanceQuery; // optional
    private final Map<String, Object> params;
    private final int candidates;
    private final int size;
    private final boolean includeSource;

    public RankRequest(
            String policyId,
            Long policyVersion,
            List<String> indices,
            Map<String, Object> query,
            Map<String, Object> relevanceQuery,
            Map<String, Object> params,
            int candidates,
            int size,
            boolean includeSource) {
        this.policyId = policyId;
        this.policyVersion = policyVersion;
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list do not
        // reach the request. It throws NullPointerException for a null element, while a null list
        // becomes empty.
        this.indices = indices == null ? List.of() : List.copyOf(indices);
        this.query = query;
        this.relevanceQuery = relevanceQuery;
        // Defaults to an empty map so writeTo can always call writeMap without a presence flag,
        // unlike query and relevanceQuery.
        this.params = params == null ? new LinkedHashMap<>() : params;
        this.candidates = candidates;
        this.size = size;
        this.includeSource = includeSource;
    }

    public RankRequest(StreamInput in) throws IOException {
        super(in);
        // policyId is written as a plain string rather than an optional one, so it must be
        // non-null by the time the request is serialized. validate rejects a null value first.
        this.policyId = in.readString();
        this.policyVersion = in.readOptionalLong();
        this.indices = new ArrayList<>(in.readStringList());
        this.query = in.readBoolean() ? in.readMap() : null;
        this.relevanceQuery = in.readBoolean() ? in.readMap() : null;
        this.params = in.readMap();
        // VInt suits these counts because validated values are always at least 1, never negative.
        this.candidates = in.readVInt();
        this.size = in.readVInt();
        this.includeSource = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(policyId);
        out.writeOptionalLong(policyVersion);
        out.writeStringCollection(indices);
        out.writeBoolean(query != null);
        if (query != null) {
            out.writeMap(query);
        }
        out.writeBoolean(relevanceQuery != null);
        if (relevanceQuery != null) {
            out.writeMap(relevanceQuery);
        }
        out.writeMap(params);
        out.writeVInt(candidates);
        out.writeVInt(size);
        out.writeBoolean(includeSource);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors are collected rather than thrown, so every failing field appears in a single
        // validation exception.
        ActionRequestValidationException e = null;
        if (policyId == null || !RankPolicyStore.POLICY_ID.matcher(policyId).matches()) {
            e = ValidateActions.addValidationError("[policy_id] is required and must match "
                    + RankPolicyStore.POLICY_ID.pattern(), e);
        }
        if (policyVersion != null && policyVersion < 1) {
            e = ValidateActions.addValidationError("[policy_version] must be at least 1", e);
        }
        // Blank entries can still arrive through the array form of index, such as ["a", " "]. That
        // case is caught here, since fromMap only drops blanks from the comma-separated string
        // form.
        if (indices.isEmpty() || indices.stream().anyMatch(i -> i == null || i.isBlank())) {
            e = ValidateActions.addValidationError("[index] is required", e);
        }
        // Both bounds are inclusive: 1 and 1000 pass, while 0 and 1001 fail.
        if (candidates < 1 || candidates > MAX_CANDIDATES) {
            e = ValidateActions.addValidationError("[candidates] must be in [1, " + MAX_CANDIDATES + "]", e);
        }
        // size shares the same cap as candidates and is not compared with it, so size 50 with
        // candidates 10 passes validation.
        if (size < 1 || size > MAX_CANDIDATES) {
            e = ValidateActions.addValidationError("[size] must be in [1, " + MAX_CANDIDATES + "]", e);
        }
        return e;
    }

    public String policyId() {
        return policyId;
    }

    public Long policyVersion() {
        return policyVersion;
    }

    public List<String> indices() {
        return indices;
    }

    public Map<String, Object> query() {
        return query;
    }

    /**
     * The optional relevance query. Nullable.
     */
    public Map<String, Object> relevanceQuery() {
        return relevanceQuery;
    }

    public Map<String, Object> params() {
        return params;
    }

    public int candidates() {
        return candidates;
    }

    public int size() {
        return size;
    }

    public boolean includeSource() {
        return includeSource;
    }

    /**
     * Builds the request from a parsed request body. Unknown fields are rejected.
     */
    public static RankRequest fromMap(Map<String, Object> body) {
        // All keys are checked before any value is parsed. A typo such as "candidate" fails at
        // once with the sorted list of allowed names.
        Set<String> allowed = Set.of(
                "policy_id", "policy_version", "index", "query", "relevance_query", "params",
                "candidates", "size", "include_source");
        for (String k : body.keySet()) {
            if (!allowed.contains(k)) {
                throw new IllegalArgumentException("unknown field [" + k + "] in rank request; allowed: "
                        + allowed.stream().sorted().toList());
            }
        }
        Object index = body.get("index");
        List<String> indices = new ArrayList<>();
        // A string is split on commas, and each part is kept trimmed unless it is blank. For
        // example, " a, ,b " yields [a, b].
        if (index instanceof String s) {
            for (String part : s.split(",")) {
                if (!part.isBlank()) {
                    indices.add(part.trim());
                }
            }
        } else if (index instanceof List<?> l) {
            // Array elements are taken as they are, neither trimmed nor split, so ["a,b"] stays a
            // single entry. Any non-string element throws.
            for (Object o : l) {
                if (!(o instanceof String)) {
                    throw new IllegalArgumentException("[index] must be a string or an array of strings");
                }
                indices.add((String) o);
            }
        } else if (index != null) {
            throw new IllegalArgumentException("[index] must be a string or an array of strings");
        }
        return new RankRequest(
                str(body.get("policy_id"), "policy_id"),
                longOrNull(body.get("policy_version"), "policy_version"),
                indices,
                mapOrNull(body.get("query"), "query"),
                mapOrNull(body.get("relevance_query"), "relevance_query"),
                mapOrNull(body.get("params"), "params"),
                intOr(body.get("candidates"), "candidates", DEFAULT_CANDIDATES),
                intOr(body.get("size"), "size", DEFAULT_SIZE),
                boolOr(body.get("include_source"), "include_source", true));
    }

    /**
     * Returns null for a missing value so validate can report required fields. A non-string such
     * as 5 throws here instead.
     */
    private static String str(Object o, String name) {
        if (o == null) {
            return null;
        }
        if (!(o instanceof String)) {
            throw new IllegalArgumentException("[" + name + "] must be a string");
        }
        return (String) o;
    }

    private static Long longOrNull(Object o, String name) {
        if (o == null) {
            return null;
        }
        // Only Integer or Long is accepted, so a Double such as 2.0 is rejected rather than
        // truncated.
        if (!(o instanceof Integer) && !(o instanceof Long)) {
            throw new IllegalArgumentException("[" + name + "] must be an integer");
        }
        return ((Number) o).longValue();
    }

    private static int intOr(Object o, String name, int dflt) {
        if (o == null) {
            return dflt;
        }
        if (!(o instanceof Integer) && !(o instanceof Long)) {
            throw new IllegalArgumentException("[" + name + "] must be an integer");
        }
        // Widening to long before the range check means a Long such as 3000000000 throws "out of
        // range" instead of wrapping on the int cast. A value like 5000 fits in an int, passes
        // here and fails later in validate.
        long l = ((Number) o).longValue();
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("[" + name + "] is out of range");
        }
        return (int) l;
    }

    private static boolean boolOr(Object o, String name, boolean dflt) {
        if (o == null) {
            return dflt;
        }
        if (!(o instanceof Boolean)) {
            throw new IllegalArgumentException("[" + name + "] must be a boolean");
        }
        return (Boolean) o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapOrNull(Object o, String name) {
        if (o == null) {
            return null;
        }
        // Any Map passes this check; the cast is unchecked, so keys are assumed to be strings.
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("[" + name + "] must be an object");
        }
        // The caller's own map instance is returned without copying, so the request shares it with
        // the parsed body.
        return (Map<String, Object>) o;
    }
}
