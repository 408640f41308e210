package com.apptimize;

/**
 * Reloads the view changes when the experiments change.
 */
class StoreListener implements ExperimentListener {
    final ScreenTracker tracker;

    StoreListener(ScreenTracker tracker, AccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onUpdate() {
        tracker.scheduleRefresh(false);
    }
}
