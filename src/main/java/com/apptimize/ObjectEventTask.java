/*
 * Sets up tracking for a shown dialog or popup container. Unless the tracker marks the container
 * as not visible, it builds the container's view state against its root view, or against the given
 * view when no root is found. It then registers the container's listeners and attaches them to
 * that state.
 */
package com.apptimize;

import android.view.View;

/**
 * Builds (or reuses) the view state of a shown dialog or popup window.
 */
class ObjectEventTask extends BaseTask {
    final ScreenTracker tracker;
    final Object container;
    final View manager;
    final Integer depth;

    ObjectEventTask(ScreenTracker tracker, Object container, View manager, Integer depth) {
        this.tracker = tracker;
        this.container = container;
        this.manager = manager;
        this.depth = depth;
    }

    @Override
    public void run() {
        // Only an explicit FALSE stops here; a container with no entry (null) goes ahead.
        if (Boolean.FALSE.equals(tracker.visibilityMap.get(container))) {
            return;
        }
        View root = ViewUtils.getRootViewOf(container);
        ViewBinder state = tracker.getObjectState(container, root != null ? root : manager, depth);
        tracker.getObjectListeners(container, depth);
        tracker.addObjectListeners(container);
        tracker.attachListeners(state, root != null ? root : manager);
    }
}
