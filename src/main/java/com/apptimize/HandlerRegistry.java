/*
 * Keeps the experiment handlers behind one volatile reference, so a reader takes a whole set from
 * current() and looks keys up in it without locking.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * The ExperimentHandlers in force, by experiment key.
 */
final class HandlerRegistry {
    private volatile Handlers current = new Handlers(Collections.<String, ExperimentHandler>emptyMap());

    Handlers current() {
        return current;
    }

    static final class Handlers {
        private final Map<String, ExperimentHandler> byKey;

        Handlers(Map<String, ExperimentHandler> byKey) {
            this.byKey = byKey;
        }

        ExperimentHandler find(String key) {
            // Returns null when no handler is registered under the key.
            return byKey.get(key);
        }
    }
}
