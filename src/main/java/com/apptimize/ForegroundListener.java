package com.apptimize;

import android.app.Activity;

/**
 * Told when the app goes to the background, comes to the foreground, or shows another activity.
 */
interface ForegroundListener {
    void onBackground();

    void onForeground(Activity activity);

    void onResume(Activity activity);
}
