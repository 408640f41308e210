package com.apptimize;

/**
 * A part that {@link CallbackTask} tells to refresh itself.
 */
interface ActivityTracker {
    void refresh();
}
