package com.apptimize;

/**
 * Hands a new ScheduledTask, built around this task and so carrying its recorder and monitor, to
 * the monitor's schedule().
 */
class SchedulerTask extends BaseTask {
    final NetworkMonitor scheduler;
    final HierarchyRecorder recorder;

    SchedulerTask(HierarchyRecorder recorder, NetworkMonitor scheduler) {
        this.recorder = recorder;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ScheduledTask(this));
    }
}
