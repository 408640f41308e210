package com.apptimize;

import java.util.Map;

// Brings the numbers of a parsed map to one type each (whole numbers to Long, others to Double), so equal values compare equal.
final class Normalizer {
    static void normalize(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            final Object value = entry.getValue();
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                entry.setValue(((Number) value).longValue());
            } else if (value instanceof Float) {
                entry.setValue(((Number) value).doubleValue());
            }
        }
    }
}
