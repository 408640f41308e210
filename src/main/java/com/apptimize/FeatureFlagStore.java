package com.apptimize;

import java.util.Map;

/**
 * The feature flags in force; JsonResultTask loads and saves them through the local state store.
 */
class FeatureFlagStore {
    static final String TAG = FeatureFlagStore.class.getSimpleName();

    volatile FeatureFlags parsed = FeatureFlags.fromJson(null);

    Map<String, Boolean> getFlags() {
        return parsed.getFlags();
    }
}
