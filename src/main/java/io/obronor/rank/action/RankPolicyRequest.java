/*
 * Carries the id, version and policy body shared by the put, get and delete policy actions. Each
 * field may be null. On the wire, absence is marked by optional writes for the id and version and
 * by a leading boolean for the policy map, and validate checks only the fields that are present.
 */
package io.obronor.rank.action;

import io.obronor.rank.store.RankPolicyStore;
import org.opensearch.action.ActionRequestValidationException;
import org.opensearch.action.ValidateActions;
import org.opensearch.action.ActionRequest;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Map;

/**
 * Internal transport request for the rank policy actions. The id, version and
 * policy body are each optional; see {@link TransportRankPolicyActions}.
 */
public class RankPolicyRequest extends ActionRequest {

    private final String id;
    /** Optional policy version; {@code null} when none was given. */
    private final Long version;
    private final Map<String, Object> policy; // null when no body was given

    public RankPolicyRequest(String id, Long version, Map<String, Object> policy) {
        this.id = id;
        this.version = version;
        this.policy = policy;
    }

    public RankPolicyRequest(StreamInput in) throws IOException {
        super(in);
        this.id = in.readOptionalString();
        this.version = in.readOptionalLong();
        // A presence flag is read before the map so that a null policy survives the round trip.
        // This must mirror the boolean written first in writeTo.
        this.policy = in.readBoolean() ? in.readMap() : null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(id);
        out.writeOptionalLong(version);
        out.writeBoolean(policy != null);
        if (policy != null) {
            out.writeMap(policy);
        }
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate into one exception, so a bad id and a bad version are reported
        // together. Null is returned when nothing fails.
        ActionRequestValidationException e = null;
        // A null id is not rejected here; only an id that is present must match the store's
        // POLICY_ID pattern.
        if (id != null && !RankPolicyStore.POLICY_ID.matcher(id).matches()) {
            e = ValidateActions.addValidationError("policy id must match " + RankPolicyStore.POLICY_ID.pattern(), e);
        }
        // Versions start at 1, so 0 or -5 fails, while null means no version was given and passes.
        if (version != null && version < 1) {
            e = ValidateActions.addValidationError("policy version must be at least 1", e);
        }
        return e;
    }

    public String id() {
        return id;
    }

    public Long version() {
        return version;
    }

    public Map<String, Object> policy() {
        return policy;
    }
}
