/*
 * Maps each ExperimentState ordinal to a fixed case number (RUNNING 1, STOPPED 2, PAUSED 3); any
 * other state keeps the default 0.
 */
package com.apptimize;

class ExperimentStateSwitchMap {

    static final int[] ordinalMap;

    static {
        ordinalMap = new int[ExperimentState.values().length];

        // A constant missing at runtime raises NoSuchFieldError, which is swallowed so the
        // remaining entries still load.
        try { ordinalMap[ExperimentState.RUNNING.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { ordinalMap[ExperimentState.STOPPED.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { ordinalMap[ExperimentState.PAUSED.ordinal()] = 3; } catch (NoSuchFieldError e) {}
    }
}
