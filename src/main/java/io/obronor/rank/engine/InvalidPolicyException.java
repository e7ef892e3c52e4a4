/*
 * Signals a failed policy validation, and keeps the dotted path separate so callers can read it
 * without parsing the "[path] reason" message.
 */
package io.obronor.rank.engine;

/**
 * A policy document fails validation. The message leads with the offending path.
 */
public class InvalidPolicyException extends IllegalArgumentException {

    private final String path;

    public InvalidPolicyException(String path, String reason) {
        super("[" + path + "] " + reason);
        this.path = path;
    }

    /** Dotted path to the offending leaf. */
    public String path() {
        return path;
    }
}
