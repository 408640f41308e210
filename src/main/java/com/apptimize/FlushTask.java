package com.apptimize;

/**
 * Calls flush() on the held ScreenTracker each time this task runs.
 */
class FlushTask extends BaseTask {
    final ScreenTracker screenTracker;

    FlushTask(ScreenTracker screenTracker) {
        this.screenTracker = screenTracker;
    }

    @Override
    public void run() {
        this.screenTracker.flush();
    }
}
