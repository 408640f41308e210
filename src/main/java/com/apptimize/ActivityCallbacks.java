package com.apptimize;

import android.app.Activity;

/**
 * Callback for one activity.
 */
abstract class ActivityCallbacks {
    public abstract void onActivity(Activity activity);
}
