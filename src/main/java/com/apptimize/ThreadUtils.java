package com.apptimize;

// Keys that order threads by name, then id.
final class ThreadUtils {
    static String getThreadKey(Thread thread) {
        return thread.getName() + "#" + thread.getId();
    }
}
