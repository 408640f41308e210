package com.apptimize;

// A task that is marked started, under its lock, when it begins to run (see FlagAndRunTask).
class GuardedTask extends BaseTask {
    final Object lock = new Object();
    final BaseTask runnable;
    boolean started;

    GuardedTask(BaseTask runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        new FlagAndRunTask(this).run();
    }
}
