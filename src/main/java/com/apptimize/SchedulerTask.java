package com.apptimize;

class SchedulerTask extends BaseTask {
    final NetworkMonitor scheduler;
    final ActivityMonitor activityMonitor;

    SchedulerTask(ActivityMonitor activityMonitor, NetworkMonitor scheduler) {
        this.activityMonitor = activityMonitor;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new ScheduledTask(this));
    }
}
