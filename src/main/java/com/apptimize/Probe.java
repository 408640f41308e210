package com.apptimize;

// The class whose code the hook platform is set up from; warmUp loads and links it before.
final class Probe {
    static void warmUp(Object target, long time, Object... rest) {
    }
}
