package com.apptimize;

// Runs before the hook platform's library is loaded: notes the device, which a failed load is reported with.
final class LoaderHooks {
    static final String TAG = LoaderHooks.class.getSimpleName();

    static void beforeLoad(TaskQueue sdkContext) {
        AppLog.debugLocal(TAG, DeviceInfo.describe());
    }
}
