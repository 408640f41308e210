package com.apptimize;

/**
 * Run on the main thread for a SchedulerTask: renews the live session's view of the screen.
 */
class ScheduledTask extends BaseTask {
    final SchedulerTask task;

    ScheduledTask(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.recorder.requestUpdate();
    }
}
