package com.apptimize;

/**
 * Equality of JSON-like values: numbers compare by value, other values by equals.
 */
final class Equality {
    private Equality() {
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
