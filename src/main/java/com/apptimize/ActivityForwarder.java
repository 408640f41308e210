package com.apptimize;

import android.app.Activity;

class ActivityForwarder extends ActivityCallbacks {
    final ActivityMonitor monitor;

    ActivityForwarder(ActivityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onActivity(Activity activity) {
        monitor.recalculateActive(activity);
    }
}
