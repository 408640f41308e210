/*
 * Looks up the state kept for a removed view, applies it with the first flag set and an empty node
 * set, then drops the view's cache entry.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * Reverts the changes on a removed view and forgets its state.
 */
class RemoveViewTask extends BaseTask {
    final ScreenTracker tracker;
    final ValueHolder element;

    RemoveViewTask(ScreenTracker tracker, ValueHolder element) {
        this.tracker = tracker;
        this.element = element;
    }

    @Override
    public void run() {
        ViewBinder state = tracker.viewCache.getState(element);
        // A view with no state kept still has its cache entry removed below.
        if (state != null) {
            state.applyState(true, new HashSet<ComponentNode>());
        }
        tracker.viewCache.remove(element);
    }
}
