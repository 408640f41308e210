package com.apptimize;

import android.view.View;

/**
 * Told when the app wrote a property of a tracked view.
 */
class LoaderListener {
    final ScreenTracker tracker;

    LoaderListener(ScreenTracker tracker, AccessMarker marker) {
        this.tracker = tracker;
    }

    void onViewChanged(View view) {
        tracker.handler.onLayoutComplete();
    }
}
