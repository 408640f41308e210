package com.apptimize;

import java.util.Collections;

/**
 * Told by the CategoryStore when the loaded categories changed: the experiments are processed again.
 */
class ConfigListener {
    final ExperimentStore store;

    ConfigListener(ExperimentStore store) {
        this.store = store;
    }

    void onCategoriesChanged() {
        store.processExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
