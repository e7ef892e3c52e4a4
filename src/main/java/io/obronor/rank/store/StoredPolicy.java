/*
 * Carries one stored version with its metadata and body; it can parse that body into a RankPolicy
 * and renders itself for management responses.
 */
package io.obronor.rank.store;

import io.obronor.rank.engine.RankPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One version of a stored ranking policy. Version numbers are per policy id and monotonic;
 * deletions are tombstones, so a version number is never reused.
 */
public record StoredPolicy(String id, long version, String hash, long createdAt, String createdBy, boolean deleted,
                           Map<String, Object> policy) {

    /** Parses the stored source. */
    public RankPolicy parsed() {
        return RankPolicy.parse(policy);
    }

    /** Management-API shape — metadata always, the policy body when {@code includePolicy} is set and the version is live. */
    public Map<String, Object> toMap(boolean includePolicy) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("policy_id", id);
        // The key here is policy_version, unlike the version field name in the stored document.
        m.put("policy_version", version);
        m.put("policy_hash", hash);
        m.put("created_at", createdAt);
        if (createdBy != null) {
            m.put("created_by", createdBy);
        }
        // This key is set only when true, so live versions omit it.
        if (deleted) {
            m.put("deleted", true);
        }
        // A tombstone's body is never returned, even when it is requested.
        if (includePolicy && deleted == false) {
            m.put("policy", policy);
        }
        return m;
    }
}
