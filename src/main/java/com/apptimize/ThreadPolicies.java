package com.apptimize;

import android.os.StrictMode;

// The thread policy under which the hook platform's classes are written and loaded.
final class ThreadPolicies {
    static StrictMode.ThreadPolicy loaderPolicy() {
        return new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitDiskReads().permitDiskWrites().build();
    }
}
