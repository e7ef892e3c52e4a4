/*
 * Reads values out of a document's parsed source by dotted path and compares them. at walks
 * objects and arrays and flattens what it finds, which gives conditions their set semantics;
 * leaf keeps the raw value, so a geo point array stays one value.
 */
package io.obronor.rank.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Path reads over parsed JSON and the comparisons conditions use. */
final class Values {

    private Values() {}

    /** Every non-null value at the dotted {@code field}, arrays walked and flattened. */
    static List<Object> at(Map<String, Object> source, String field) {
        List<Object> out = new ArrayList<>();
        collect(source, field.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object node, String[] path, int step, List<Object> out) {
        if (node == null) {
            return;
        }
        if (node instanceof List<?> list) {
            for (Object element : list) {
                collect(element, path, step, out);
            }
        } else if (step == path.length) {
            out.add(node);
        } else if (node instanceof Map<?, ?> map) {
            collect(map.get(path[step]), path, step + 1, out);
        }
    }

    static Object first(Map<String, Object> source, String field) {
        List<Object> values = at(source, field);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The raw value at the dotted {@code field}, not flattened, or null. */
    static Object leaf(Map<String, Object> source, String field) {
        Object node = source;
        for (String step : field.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(step);
        }
        return node;
    }

    static Object param(Map<String, Object> params, String name) {
        return params == null ? null : params.get(name);
    }

    /** Numbers by numeric value, so 1 equals 1.0; anything else by equals. */
    static boolean equal(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue();
        }
        return Objects.equals(a, b);
    }

    /** Numbers numerically, strings lexicographically; null when the two cannot be ordered. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            // Adding 0.0 turns -0.0 into 0.0, so the order agrees with equal.
            return Double.compare(x.doubleValue() + 0.0, y.doubleValue() + 0.0);
        }
        if (a instanceof String x && b instanceof String y) {
            return x.compareTo(y);
        }
        return null;
    }

    static Double finiteNumber(Object o) {
        return o instanceof Number n && Double.isFinite(n.doubleValue()) ? n.doubleValue() : null;
    }
}
