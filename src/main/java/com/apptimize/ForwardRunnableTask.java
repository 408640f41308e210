package com.apptimize;

class ForwardRunnableTask extends BaseTask {
    final BaseTask runnable;
    final MainThreadScheduler scheduler;

    ForwardRunnableTask(MainThreadScheduler scheduler, BaseTask runnable) {
        this.scheduler = scheduler;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        this.scheduler.submit(this.runnable);
    }
}
