package com.apptimize;

/**
 * Called by the connectivity watcher: {@link #runCheck()} when the network may be used,
 * {@link #scheduleRetry()} when a check should be made again shortly.
 */
interface SocketCallback {
    void runCheck();

    void scheduleRetry();
}
