package com.apptimize;

// Opaque flags that some files read; they stay at their neutral value.
final class RuntimeFlags {
    static boolean a;
    static boolean flag;
    static boolean run;
    static int mode;
}
