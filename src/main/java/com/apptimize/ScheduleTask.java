package com.apptimize;

class ScheduleTask extends BaseTask {
    final BaseTask runnable;
    final MainThreadScheduler scheduler;

    ScheduleTask(MainThreadScheduler scheduler, BaseTask runnable) {
        this.scheduler = scheduler;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TaskRunner.post(MainThreadScheduler.TAG, new DeferredTask(this));
    }
}
