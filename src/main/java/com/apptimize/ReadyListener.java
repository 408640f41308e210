package com.apptimize;

import android.app.Activity;

/**
 * With the method hooks running: installs the hooks of the view properties when an activity is created.
 */
class ReadyListener implements ActivityListener {
    final ScreenTracker tracker;

    ReadyListener(ScreenTracker tracker, AccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onCreate(Activity activity) {
        tracker.loaderContext.getHooks().install();
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }
}
