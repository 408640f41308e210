package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Applies the live session's view changes to the current activity.
 */
class RouterListener {
    final ScreenTracker tracker;

    RouterListener(ScreenTracker tracker, AccessMarker marker) {
        this.tracker = tracker;
    }

    void onEvent(JSONObject data) {
        Activity activity = tracker.dispatcher.getActivity();
        if (activity != null) {
            tracker.applyViewMappings(activity, data);
        }
    }
}
