/*
 * A task that builds or reuses the view state for an element under a root view, when the
 * dispatcher has a current activity. It then hands the element's listeners to the state manager
 * and attaches listeners to the root view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Builds (or reuses) the view state of a view attached to the current activity's window.
 */
class AttachViewTask extends BaseTask {
    final ScreenTracker tracker;
    final ValueHolder element;
    final View rootView;

    AttachViewTask(ScreenTracker tracker, ValueHolder element, View rootView) {
        this.tracker = tracker;
        this.element = element;
        this.rootView = rootView;
    }

    @Override
    public void run() {
        Activity activity = tracker.dispatcher.getActivity();
        // With no current activity there is nothing to attach to, so the task ends without
        // touching the tracker.
        if (activity == null) {
            return;
        }
        ViewBinder state = tracker.getViewState(activity, element, rootView);
        tracker.stateManager.onEntriesAdded(tracker.getViewListeners(activity, element));
        tracker.attachListeners(state, rootView);
    }
}
