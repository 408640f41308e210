package com.apptimize;

import java.util.Locale;

/**
 * The kinds of events the SDK tracks and keeps in its history.
 */
public enum EventType {
    CUSTOM,
    UNMETERED,
    SYSTEM,
    COMPOSITE,
    COMPOSITE_DETAILED;

    public String getKey() {
        return name().toLowerCase(Locale.US);
    }

    // prefix of the metric name a categorized event of this kind is counted under
    public String getV3Prefix() {
        return getKey() + ".";
    }
}
