package com.apptimize;

/**
 * Something that tells ForegroundListeners when the app changes between foreground and background.
 */
interface ListenerSource {
    void addListener(ForegroundListener listener);
}
