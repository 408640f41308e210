package com.apptimize;

// Stand-in for the native method-hook platform's payloads for this runtime: there is none on a JVM.
final class NewestRuntimePayloads {
    static String primaryPayload() {
        return null;
    }

    static String primaryVariantPayload() {
        return null;
    }

    static String secondaryPayload() {
        return null;
    }

    static String secondaryVariantPayload() {
        return null;
    }
}
