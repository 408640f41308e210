package com.apptimize;

// Opaque flag that the hook bridge reads; it stays at its neutral value.
final class Config {
    static boolean safeMode;
}
