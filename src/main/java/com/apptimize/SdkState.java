package com.apptimize;

// Whether the app is a debuggable build (set at the SDK's start); AppLog logs every level then.
final class SdkState {
    static boolean debuggable;
}
