/*
 * Seven lifecycle callbacks, each handed the activity concerned; ActivityMonitor keeps a list of
 * these listeners.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Receives the activity lifecycle events that LifecycleDispatcher forwards.
 */
interface ActivityListener {
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onSaveInstanceState(Activity activity);

    void onDestroy(Activity activity);
}
