package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Told about the dialogs and popup windows of the app: their activity, their root view and their end.
 */
interface BindingCallback {
    void bindActivity(Object viewReference, Activity activity);

    void unbind(Object viewReference);

    void bindView(Object viewReference, View view);

    void onReleased(Object viewReference);

    void clearBinding(Object viewReference);
}
