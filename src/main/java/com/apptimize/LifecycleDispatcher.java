package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    final ActivityMonitor monitor;

    LifecycleDispatcher(ActivityMonitor monitor) {
        this.monitor = monitor;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onCreated(activity);
        }
    }

    public void onActivityStarted(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onStarted(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onResumed(activity);
        }
    }

    public void onActivityPaused(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onPaused(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onStopped(activity);
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onSaveInstanceState(activity);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onDestroyed(activity);
        }
    }
}
