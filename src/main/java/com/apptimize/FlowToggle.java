package com.apptimize;

// Opaque flags that some files read and flip; they start at their neutral value.
final class FlowToggle {
    static boolean state;
    static boolean value;
}
