package com.apptimize;

// Hands a ScheduleTask's work to its monitor, which runs it on the main thread.
class DeferredTask extends BaseTask {
    final ScheduleTask task;

    DeferredTask(ScheduleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.networkMonitor.post(task.runnable);
    }
}
