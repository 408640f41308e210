package com.apptimize;

// Work run once the hook platform is enabled: the default debug event.
final class StartupTasks {
    static void run() {
        SdkController.dispatchDefaultEvent();
    }
}
