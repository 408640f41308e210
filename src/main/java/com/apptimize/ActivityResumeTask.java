/*
 * Replays the create, start and resume callbacks, in that order, on a lifecycle dispatcher for one
 * activity when the task runs.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends BaseTask {

    final LifecycleDispatcher dispatcher;
    final Activity activity;
    final ActivityMonitor monitor;

    ActivityResumeTask(ActivityMonitor monitor, LifecycleDispatcher dispatcher, Activity activity) {
        this.monitor = monitor;
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null saved-state bundle is passed, so the dispatcher is told of a creation with
        // nothing to restore.
        dispatcher.onActivityCreated(activity, null);
        dispatcher.onActivityStarted(activity);
        dispatcher.onActivityResumed(activity);
    }
}
