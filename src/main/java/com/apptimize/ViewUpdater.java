package com.apptimize;

/**
 * Runs the tasks of the bindings and actions of a view on the main thread.
 */
class ViewUpdater {
    private final NetworkMonitor monitor;

    ViewUpdater(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    void run(BaseTask task) {
        monitor.execute(task);
    }
}
