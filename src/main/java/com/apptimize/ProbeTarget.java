package com.apptimize;

// A method hooked to probe that hooks work: a call must reach the ProbeListener.
final class ProbeTarget {
    static String last;

    static void callProbe(String value) {
        probe(value);
    }

    static void probe(String value) {
        last = value;
    }
}
