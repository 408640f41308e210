/*
 * Clears the tracker's pending calls and then refreshes it, in that order, through static
 * EventTracker helpers.
 */
package com.apptimize;

class ResetAndRefreshTask extends BaseTask
{
    final EventTracker tracker;

    ResetAndRefreshTask(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        EventTracker.clearPending(tracker);
        EventTracker.refresh(tracker);
    }

}
