package com.apptimize;

/**
 * The activity lifecycle hub (ActivityMonitor) as the view side uses it.
 */
interface SdkInterface {
    void addListener(ActivityListener listener);

    void dispatchEvent(BindingCallback message);
}
