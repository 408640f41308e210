/*
 * Each run asks the held activity tracker to refresh.
 */
package com.apptimize;

class CallbackTask extends BaseTask {

    final ActivityTracker tracker;
    CallbackTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.refresh();
    }
}
