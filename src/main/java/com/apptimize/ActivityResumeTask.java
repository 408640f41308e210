package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends BaseTask {

    final LifecycleDispatcher dispatcher;
    final Activity activity;
    final ApptimizeCore2 core;

    ActivityResumeTask(ApptimizeCore2 core, LifecycleDispatcher dispatcher, Activity activity) {
        this.core = core;
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        dispatcher.onActivityCreated(activity, null);
        dispatcher.onActivityStarted(activity);
        dispatcher.onActivityResumed(activity);
    }
}
