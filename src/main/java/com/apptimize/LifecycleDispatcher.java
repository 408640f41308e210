/*
 * Forwards each Android activity lifecycle callback to every listener held by the activity
 * monitor, in the monitor's iteration order. Each callback reads monitor.listeners when the event
 * arrives, so listeners added to or removed from the monitor take effect from the next event on.
 * No Bundle argument is passed to the listeners.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared with the owner; the dispatcher keeps no listener list of its own, so all registration
     * happens on the monitor.
     */
    final ActivityMonitor monitor;

    LifecycleDispatcher(ActivityMonitor monitor, AccessMarker marker) {
        this.monitor = monitor;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onCreate(activity);
        }
    }

    public void onActivityStarted(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onStart(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onResume(activity);
        }
    }

    public void onActivityPaused(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onPause(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onStop(activity);
        }
    }

    /**
     * Listeners receive only the activity, so they cannot write anything into the outgoing state
     * bundle.
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onSaveInstanceState(activity);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        for (ActivityListener listener : monitor.listeners) {
            listener.onDestroy(activity);
        }
    }
}
