package com.apptimize;

// The SDK's debug switches, off in a release build.
final class DebugFlags {
    static boolean eventsEnabled;
    static boolean loggingEnabled;
    static boolean skipInitialization;
    static boolean useDebugDirectory;
}
