package com.apptimize;

// Whether this device was left out of the hook platform's sample, and whether that was overridden; neither by default.
final class SampleState {
    static boolean blocked;
    static boolean overridden;

    static boolean isBlocked() {
        return blocked && !overridden;
    }

    static boolean isOverridden() {
        return overridden;
    }
}
