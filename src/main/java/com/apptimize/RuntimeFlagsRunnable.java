package com.apptimize;

/**
 * Runs a task posted by {@link IdentityManager#runOnUiThread}.
 */
final class RuntimeFlagsRunnable implements Runnable {
    final BaseTask task;

    RuntimeFlagsRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
