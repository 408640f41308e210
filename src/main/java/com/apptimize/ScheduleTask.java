package com.apptimize;

/**
 * Posts a DeferredTask wrapping this task through TaskRunner under the NetworkMonitor tag, instead
 * of running the held runnable directly.
 */
class ScheduleTask extends BaseTask {
    final BaseTask runnable;
    final NetworkMonitor networkMonitor;

    ScheduleTask(NetworkMonitor networkMonitor, BaseTask runnable) {
        this.networkMonitor = networkMonitor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TaskRunner.post(NetworkMonitor.TAG, new DeferredTask(this));
    }
}
