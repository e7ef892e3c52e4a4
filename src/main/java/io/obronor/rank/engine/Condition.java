/*
 * Parses one condition from a policy's JSON tree and evaluates it against a document's stored
 * fields. parse validates the shape strictly through PolicyReader, requires operand-taking ops to
 * carry exactly one of a literal value or a named param, and turns if_missing into a boolean. test
 * reads every value at the field through Values.at, answers presence ops directly, returns
 * ifMissing when there are no values, and otherwise resolves the operand and succeeds when any
 * value matches. toMap writes the condition back in the key form parse accepts.
 */
package io.obronor.rank.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A predicate over one document's fields, with set semantics: the condition matches when
 * {@code some} value at {@code field} satisfies it.
 */
public record Condition(String field, Op op, Object value, String param, boolean ifMissing) {

    public enum Op {
        EQ, NE, GT, GTE, LT, LTE, IN, CONTAINS, CONTAINS_ANY, EXISTS, MISSING;

        static Op parse(String s, String path) {
            try {
                // Upper-casing with Locale.ROOT keeps the lookup independent of the default
                // locale, so "in" still maps to IN where a locale would case the letter i
                // differently.
                return valueOf(s.toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new InvalidPolicyException(path, "unknown op [" + s + "]; allowed: "
                        + "eq, ne, gt, gte, lt, lte, in, contains, contains_any, exists, missing");
            }
        }

        /**
         * Presence ops take no operand, and only IN and CONTAINS_ANY expect an array literal.
         */
        boolean takesOperand() {
            return this != EXISTS && this != MISSING;
        }

        boolean takesList() {
            return this == IN || this == CONTAINS_ANY;
        }
    }

    /**
     * The only keys parse accepts; any other key fails in allowOnly.
     */
    static final Set<String> KEYS = Set.of("field", "op", "value", "param", "if_missing");

    static Condition parse(Object raw, String path) {
        Map<String, Object> map = PolicyReader.object(raw, path);
        PolicyReader.allowOnly(map, path, KEYS);
        String field = PolicyReader.fieldPath(map, "field", path, true);
        Op op = Op.parse(PolicyReader.requiredString(map, "op", path), path + ".op");
        // Read raw, so a key present with JSON null counts as absent here.
        Object value = map.get("value");
        String param = PolicyReader.optionalString(map, "param", path);

        if (op.takesOperand()) {
            // Equal nullness means both or neither were given, so {op: eq, value: 1, param: p} and
            // {op: eq} are both rejected.
            if ((value == null) == (param == null)) {
                throw new InvalidPolicyException(path, "op [" + op.name().toLowerCase(java.util.Locale.ROOT)
                        + "] needs exactly one of [value] or [param]");
            }
            if (value != null) {
                checkLiteral(value, op, path + ".value");
            }
        } else if (value != null || param != null) {
            throw new InvalidPolicyException(path, "op [" + op.name().toLowerCase(java.util.Locale.ROOT)
                    + "] takes no [value] or [param]");
        }

        String ifMissing = PolicyReader.optionalString(map, "if_missing", path);
        boolean pass;
        // An absent if_missing defaults to fail, so a document without the field does not match.
        if (ifMissing == null || ifMissing.equals("fail")) {
            pass = false;
        } else if (ifMissing.equals("pass")) {
            pass = true;
        } else {
            throw new InvalidPolicyException(path + ".if_missing", "must be [pass] or [fail], got ["
                    + ifMissing + "]");
        }
        // test answers EXISTS and MISSING before it ever consults ifMissing, so pass is rejected
        // for them rather than silently ignored.
        if (pass && (op == Op.EXISTS || op == Op.MISSING)) {
            throw new InvalidPolicyException(path + ".if_missing", "has no meaning for op ["
                    + op.name().toLowerCase(java.util.Locale.ROOT) + "]");
        }
        return new Condition(field, op, value, param, pass);
    }

    /** Validates a literal operand; list ops need a non-empty, bounded array of scalars. */
    private static void checkLiteral(Object value, Op op, String path) {
        if (op.takesList()) {
            // The pattern binds list only when value is a List, and the size bound is inclusive:
            // 256 entries pass, 257 fail.
            if (!(value instanceof List<?> list) || list.isEmpty() || list.size() > 256) {
                throw new InvalidPolicyException(path, "must be a non-empty array of at most 256 scalars");
            }
            for (Object o : list) {
                checkScalar(o, path);
            }
        } else {
            checkScalar(value, path);
        }
    }

    private static void checkScalar(Object o, String path) {
        if (!(o instanceof String || o instanceof Number || o instanceof Boolean)) {
            throw new InvalidPolicyException(path, "must be a string, number or boolean");
        }
        // Rejects NaN and the infinities, which would otherwise pass the type check above.
        if (o instanceof Number n && !Double.isFinite(n.doubleValue())) {
            throw new InvalidPolicyException(path, "must be finite");
        }
    }

    /**
     * Evaluate against one document, resolving a {@code param} operand from {@code params}.
     * The condition holds when ANY value at {@code field} satisfies it; a document missing the
     * field yields {@code ifMissing}. Presence ops are the exception: they ask about emptiness itself.
     */
    public boolean test(Map<String, Object> source, Map<String, Object> params) {
        List<Object> values = Values.at(source, field);
        if (op == Op.EXISTS) {
            return !values.isEmpty();
        }
        if (op == Op.MISSING) {
            return values.isEmpty();
        }
        // This applies to every comparison op, NE included, so by default a document lacking the
        // field fails "ne" instead of passing it.
        if (values.isEmpty()) {
            return ifMissing;
        }
        // A param operand is resolved per call, so one parsed condition can be tested against
        // different params maps.
        Object rhs = param != null ? Values.param(params, param) : value;
        switch (op) {
            case EQ:
                return anyEqual(values, rhs);
            case NE:
                // NE negates "any equal", so it holds only when no value equals rhs: values ["a",
                // "b"] with rhs "b" gives false.
                return !anyEqual(values, rhs);
            case IN:
            case CONTAINS_ANY:
                // A scalar rhs, such as a param resolving to one value, is wrapped as a
                // one-element list, and a null rhs becomes an empty list, so the op returns false.
                for (Object r : asList(rhs)) {
                    if (anyEqual(values, r)) {
                        return true;
                    }
                }
                return false;
            case CONTAINS:
                return anyEqual(values, rhs);
            default:
                for (Object v : values) {
                    // A null comparison result is skipped, so that value never satisfies a range
                    // op.
                    Integer c = Values.compare(v, rhs);
                    if (c != null && satisfies(c)) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Only reached from the default branch of test, which by then handles only GT, GTE, LT and
     * LTE.
     */
    private boolean satisfies(int c) {
        return switch (op) {
            case GT -> c > 0;
            case GTE -> c >= 0;
            case LT -> c < 0;
            case LTE -> c <= 0;
            default -> false;
        };
    }

    private static List<Object> asList(Object rhs) {
        if (rhs instanceof List<?> l) {
            return new ArrayList<>(l);
        }
        return rhs == null ? List.of() : List.of(rhs);
    }

    private static boolean anyEqual(List<Object> values, Object rhs) {
        for (Object v : values) {
            if (Values.equal(v, rhs)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, Object> toMap() {
        // A TreeMap keeps the output keys in sorted order.
        Map<String, Object> m = new TreeMap<>();
        m.put("field", field);
        m.put("op", op.name().toLowerCase(java.util.Locale.ROOT));
        if (value != null) {
            m.put("value", value);
        }
        if (param != null) {
            m.put("param", param);
        }
        // if_missing is written only for pass, because parse reads an absent key as fail, so
        // parsing this map yields the same flag.
        if (ifMissing) {
            m.put("if_missing", "pass");
        }
        return m;
    }
}
