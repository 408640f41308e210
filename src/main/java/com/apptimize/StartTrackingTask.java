package com.apptimize;

import android.app.Activity;

/**
 * Builds (or reuses) the view state of the started activity and listens to its layout.
 */
class StartTrackingTask extends BaseTask {
    final ScreenTracker tracker;

    StartTrackingTask(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = tracker.dispatcher.getActivity();
        if (activity == null || !tracker.isTrackable(activity)) {
            return;
        }
        ViewBinder state = tracker.getActivityState(activity);
        tracker.stateManager.onEntriesAdded(tracker.getActivityListeners(activity));
        tracker.attachListeners(state, ViewUtils.getRootView(activity));
    }
}
