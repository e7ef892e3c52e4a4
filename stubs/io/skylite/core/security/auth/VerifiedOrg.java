/*
 * Stand-in for the host's sign-in layer, which is not rebuilt here. It reads only what a security
 * layer leaves in the thread context as transients, which a REST client cannot set: the user as
 * "_opendistro_security_user_info" in the form name|backend_role,...|role,...|tenant, and a
 * verified user attribute under its own name, such as "attr.jwt.org".
 */
package io.skylite.core.security.auth;

import org.opensearch.common.util.concurrent.ThreadContext;

import java.util.regex.Pattern;

/** The verified caller: its user name and its raw, not yet checked, organisation label. */
public record VerifiedOrg(String username, String rawOrg) {

    /** A lower-case tenancy label; it never admits '#', which policy document ids use. */
    public static final Pattern ORG_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    private static final String USER_INFO = "_opendistro_security_user_info";

    /**
     * The org is the attribute's value when it is a string; else, with a non-empty
     * {@code backendRolePrefix}, the first backend role that starts with it, less the prefix.
     */
    public static VerifiedOrg resolveCaller(ThreadContext threadContext, String attribute, String backendRolePrefix) {
        String[] user = threadContext.getTransient(USER_INFO) instanceof String s ? s.split("\\|", -1) : new String[0];
        String org = threadContext.getTransient(attribute) instanceof String s ? s : null;
        if (org == null && backendRolePrefix != null && !backendRolePrefix.isEmpty() && user.length > 1) {
            for (String role : user[1].split(",")) {
                if (role.startsWith(backendRolePrefix)) {
                    org = role.substring(backendRolePrefix.length());
                    break;
                }
            }
        }
        return new VerifiedOrg(user.length > 0 && !user[0].isEmpty() ? user[0] : null, org);
    }
}
