/*
 * Forwards data to the current listener by wrapping it in a task that the network monitor
 * executes. The listener is read when the task runs, not when route is called, so one set or
 * cleared in between takes effect. With no listener the data is dropped.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hands the live session's view changes to its listener on the main thread.
 */
class EventRouter {
    private final NetworkMonitor monitor;
    final TaskQueue sdkContext;
    RouterListener listener;

    EventRouter(NetworkMonitor monitor, TaskQueue sdkContext) {
        this.monitor = monitor;
        this.sdkContext = sdkContext;
    }

    void setListener(RouterListener listener) {
        this.listener = listener;
    }

    void route(final JSONObject data) {
        monitor.execute(new BaseTask() {
            @Override
            public void run() {
                // Checked inside the task because the listener may change between route and the
                // task's run.
                if (listener != null) {
                    listener.onEvent(data);
                }
            }
        });
    }
}
