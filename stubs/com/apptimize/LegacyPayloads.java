package com.apptimize;

// Stand-in for the native method-hook platform's payloads for the legacy runtime: there is none on a JVM.
final class LegacyPayloads {
    static String primaryPayload() {
        return null;
    }

    static String secondaryPayload() {
        return null;
    }
}
