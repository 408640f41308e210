package com.apptimize;

class SchedulerTask extends BaseTask {
    final NetworkMonitor scheduler;
    final HierarchyRecorder activityMonitor;

    SchedulerTask(HierarchyRecorder activityMonitor, NetworkMonitor scheduler) {
        this.activityMonitor = activityMonitor;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ScheduledTask(this));
    }
}
