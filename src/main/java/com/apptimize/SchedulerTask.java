package com.apptimize;

class SchedulerTask extends BaseTask {
    final MainThreadScheduler scheduler;
    final HierarchyRecorder activityMonitor;

    SchedulerTask(HierarchyRecorder activityMonitor, MainThreadScheduler scheduler) {
        this.activityMonitor = activityMonitor;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ScheduledTask(this));
    }
}
