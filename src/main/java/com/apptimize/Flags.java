package com.apptimize;

// Opaque flags that some files read; they stay at their neutral value.
final class Flags {
    static boolean resetRequested;
    static boolean traceBindings;
}
