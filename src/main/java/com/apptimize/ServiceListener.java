/*
 * Maps activity lifecycle callbacks onto the screen tracker. Start and stop begin and end tracking
 * of that activity, and resume resumes tracking. Pause pauses the dispatcher and then dispatches
 * the pause. Create, save-state and destroy do nothing here.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Tracks the views of each started activity.
 */
class ServiceListener implements ActivityListener {
    final ScreenTracker tracker;

    ServiceListener(ScreenTracker tracker, AccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
        tracker.startTracking(activity);
    }

    @Override
    public void onResume(Activity activity) {
        tracker.resumeTracking();
    }

    @Override
    public void onPause(Activity activity) {
        tracker.dispatcher.pause();
        tracker.dispatchPause();
    }

    @Override
    public void onStop(Activity activity) {
        tracker.stopTracking(activity);
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }
}
