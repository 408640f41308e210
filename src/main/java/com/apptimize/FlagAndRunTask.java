/*
 * Marks the guarded task as started while holding its lock, then runs its runnable after the lock
 * is released, so the runnable never holds that lock.
 */
package com.apptimize;

class FlagAndRunTask extends BaseTask {
    final GuardedTask guardedTask;

    FlagAndRunTask(GuardedTask guardedTask) {
        this.guardedTask = guardedTask;
    }

    @Override
    public void run() {
        synchronized (this.guardedTask.lock) {
            this.guardedTask.started = true;
        }

        this.guardedTask.runnable.run();
    }
}
