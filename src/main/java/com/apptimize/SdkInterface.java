package com.apptimize;

/**
 * The activity lifecycle hub (ApptimizeCore2) as the view side uses it.
 */
interface SdkInterface {
    void addListener(ActivityListener listener);

    void dispatchEvent(BindingCallback message);
}
