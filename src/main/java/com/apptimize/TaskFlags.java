package com.apptimize;

// Opaque flag that some files read; it stays at its neutral value.
final class TaskFlags {
    static int mode;
}
