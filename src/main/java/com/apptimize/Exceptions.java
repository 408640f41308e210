package com.apptimize;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// Small helpers shared by several classes.
final class Exceptions {
    private static final String SOURCE = Exceptions.class.getPackage().getName();

    /** The source of the trees this SDK downloads and processes itself. */
    static String defaultSource() {
        return SOURCE;
    }

    /** The device maker, which the SDK cache's company lists name. */
    static String getCompanyName() {
        return Build.MANUFACTURER;
    }

    static String toDetails(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** The entries whose value is of that type, keyed by their key's text. */
    static <T> Map<String, T> castValues(Map<?, ?> map, Class<T> type) {
        final Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
            }
        }
        return result;
    }
}
