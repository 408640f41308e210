/*
 * Relays each activity callback to ActivityRegistry.notifyChanged, together with the registry
 * supplied at construction, so that registry learns which activity changed.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder extends ActivityCallbacks {
    final ActivityRegistry monitor;

    ActivityForwarder(ActivityRegistry monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityRegistry.notifyChanged(monitor, activity);
    }
}
