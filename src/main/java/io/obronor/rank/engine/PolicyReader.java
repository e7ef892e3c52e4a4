/*
 * Supplies the shared strict readers that policy parsers such as Condition.parse call on each node
 * of the parsed JSON tree. Each reader takes the parent map, a key and the dotted path of the
 * parent, and it reports failures at path + "." + key through InvalidPolicyException. Required
 * readers throw on an absent or null key, while optional ones return null, an empty list or the
 * given default. None of them holds state between calls.
 */
package io.obronor.rank.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Small, strict readers over the parsed JSON tree. Conventions: unknown keys are errors, present
 * {@code null} is an error on required keys and means "absent" on optional ones, numbers are
 * finite and integral where an integer is asked for, and every message leads with the dotted
 * path to the offending leaf.
 */
final class PolicyReader {

    /** Rule ids are flat, bounded tokens. */
    static final Pattern RULE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.:-]{0,63}");

    private PolicyReader() {}

    static void allowOnly(Map<String, Object> map, String path, Set<String> allowed) {
        for (String key : map.keySet()) {
            if (!allowed.contains(key)) {
                // The allowed keys are sorted so the message reads the same for every Set
                // iteration order.
                throw new InvalidPolicyException(path,
                        "unknown key [" + key + "]; allowed: " + allowed.stream().sorted().toList());
            }
        }
    }

    /**
     * The unchecked cast is sound for keys because of the loop, but the values are not checked and
     * stay Object.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value, String path) {
        // Reject non-string keys so callers see one error type instead of a cast failure.
        if (value instanceof Map<?, ?> m) {
            for (Object k : m.keySet()) {
                if (!(k instanceof String)) {
                    throw new InvalidPolicyException(path, "keys must be strings");
                }
            }
            return (Map<String, Object>) m;
        }
        throw new InvalidPolicyException(path, "must be an object");
    }

    static Map<String, Object> optionalObject(Map<String, Object> parent, String key, String path) {
        Object value = parent.get(key);
        // Absent and null both return null, so callers must test the result before reading from
        // it.
        return value == null ? null : object(value, path + "." + key);
    }

    static List<Object> optionalList(Map<String, Object> parent, String key, String path, int max) {
        Object value = parent.get(key);
        if (value == null) {
            // An absent key yields an immutable empty list, while a present array is returned as a
            // new mutable ArrayList copy.
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw new InvalidPolicyException(path + "." + key, "must be an array");
        }
        // The bound is inclusive: with max 10, an array of 10 passes and one of 11 fails.
        if (list.size() > max) {
            throw new InvalidPolicyException(path + "." + key,
                    "at most " + max + " entries are allowed, got " + list.size());
        }
        return new ArrayList<>(list);
    }

    static String requiredString(Map<String, Object> map, String key, String path) {
        String value = optionalString(map, key, path);
        // Blank covers whitespace-only text, so "  " is rejected as if it were absent.
        if (value == null || value.isBlank()) {
            throw new InvalidPolicyException(path + "." + key, "is required and must be a non-blank string");
        }
        return value;
    }

    static String optionalString(Map<String, Object> map, String key, String path) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new InvalidPolicyException(path + "." + key, "must be a string");
        }
        return (String) value;
    }

    static String ruleId(Map<String, Object> map, String path) {
        String id = requiredString(map, "id", path);
        // The pattern allows 1 to 64 characters, starting with a letter or digit, so "r-1.a:b"
        // passes while "_r" and a 65-character id fail.
        if (!RULE_ID.matcher(id).matches()) {
            throw new InvalidPolicyException(path + ".id",
                    "must match " + RULE_ID.pattern() + ", got [" + id + "]");
        }
        return id;
    }

    /** A dotted field path: no leading/trailing/doubled dots, bounded length. */
    static String fieldPath(Map<String, Object> map, String key, String path, boolean required) {
        String field = required ? requiredString(map, key, path) : optionalString(map, key, path);
        // An optional absent path passes as null, and "a.b" passes while ".a", "a." and "a..b"
        // fail. Segments are not checked any further.
        if (field != null
                && (field.length() > 256 || field.startsWith(".") || field.endsWith(".")
                    || field.contains(".."))) {
            throw new InvalidPolicyException(path + "." + key,
                    "is not a valid dotted field path: [" + field + "]");
        }
        return field;
    }

    /** Finite number in [{@code min}, {@code max}]. */
    static double boundedNumber(Map<String, Object> map, String key, String path, double min, double max,
                                Double defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            // A null default makes the key required, and a supplied default is returned without
            // being checked against min and max.
            if (defaultValue == null) {
                throw new InvalidPolicyException(path + "." + key, "is required");
            }
            return defaultValue;
        }
        if (!(value instanceof Number)) {
            throw new InvalidPolicyException(path + "." + key, "must be a number");
        }
        double d = ((Number) value).doubleValue();
        if (!Double.isFinite(d) || d < min || d > max) {
            throw new InvalidPolicyException(path + "." + key,
                    "must be a finite number in [" + min + ", " + max + "], got " + value);
        }
        return d;
    }

    static int boundedInt(Map<String, Object> map, String key, String path, int min, int max, Integer dflt) {
        Object value = map.get(key);
        if (value == null) {
            if (dflt == null) {
                throw new InvalidPolicyException(path + "." + key, "is required");
            }
            return dflt;
        }
        // Only Integer, Long and Short count as integers, so 3.0 is rejected even though it is
        // integral.
        if (!(value instanceof Integer || value instanceof Long || value instanceof Short)) {
            throw new InvalidPolicyException(path + "." + key, "must be an integer");
        }
        long l = ((Number) value).longValue();
        // The range check runs on the long before the narrowing cast, so a value such as 2^40 is
        // rejected rather than wrapped into range.
        if (l < min || l > max) {
            throw new InvalidPolicyException(path + "." + key,
                    "must be an integer in [" + min + ", " + max + "], got " + value);
        }
        return (int) l;
    }

    static boolean optionalBoolean(Map<String, Object> map, String key, String path, boolean dflt) {
        Object value = map.get(key);
        if (value == null) {
            return dflt;
        }
        // Booleans are not coerced, so the string "true" is rejected.
        if (!(value instanceof Boolean)) {
            throw new InvalidPolicyException(path + "." + key, "must be a boolean");
        }
        return (Boolean) value;
    }
}
