/*
 * Resolves the scope string that partitions stored policies by trying a tenant attribute, then an
 * org attribute, and falling back to the default scope.
 */
package io.obronor.rank.store;

import org.opensearch.OpenSearchStatusException;
import org.opensearch.common.util.concurrent.ThreadContext;
import org.opensearch.core.rest.RestStatus;
import io.skylite.core.security.auth.VerifiedOrg;
import org.opensearch.common.settings.Settings;

import java.util.Locale;

/** Derives the tenant scope a caller's policies live under. */
public final class RankScope {

    /** The scope used when the caller has no tenant. */
    public static final String DEFAULT_SCOPE = "default";

    private RankScope() {}

    /**
     * The caller's tenant label, lowercased, or {@link #DEFAULT_SCOPE} when none resolves.
     * A present-but-malformed value is rejected. Checks the internal tenant attribute first,
     * then the configured org attribute.
     */
    public static String resolve(ThreadContext threadContext, Settings settings) {
        // With no setting configured, this reads "attr.internal.org_id".
        String tenantAttribute = "attr.internal." + settings.get("multitenancy.tenant_attribute", "org_id");
        String tenant = label(VerifiedOrg.resolveCaller(threadContext, tenantAttribute, "").rawOrg());
        // Any non-blank tenant wins outright; the org lookup runs only when the tenant is absent
        // or blank.
        if (tenant != null) {
            return tenant;
        }
        String org = label(
            VerifiedOrg.resolveCaller(
                threadContext,
                settings.get("plugins.memory.tenancy.org_attribute", "attr.jwt.org"),
                settings.get("plugins.memory.tenancy.org_backend_role_prefix", "")
            ).rawOrg()
        );
        return org == null ? DEFAULT_SCOPE : org;
    }

    private static String label(String raw) {
        // A blank value counts as absent, so resolution falls through. A non-blank value that
        // fails ORG_PATTERN after lowercasing is a 403, never a fallback to the default scope.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Lowercasing first means "TeamA" and "teama" resolve to the same scope.
        String normalized = raw.toLowerCase(Locale.ROOT);
        if (VerifiedOrg.ORG_PATTERN.matcher(normalized).matches() == false) {
            throw new OpenSearchStatusException("the caller's tenant is not a valid tenancy label", RestStatus.FORBIDDEN);
        }
        return normalized;
    }
}
