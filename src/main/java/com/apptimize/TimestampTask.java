/*
 * Stores the current time in the TimedRunner's lastRunTime under the runner's monitor, then runs
 * the wrapped task outside that monitor. The stored time marks when the run started, not when it
 * ended.
 */
package com.apptimize;

class TimestampTask extends BaseTask {
    final TimedRunner timedRunner;
    final BaseTask runnable;

    TimestampTask(TimedRunner timedRunner, BaseTask runnable) {
        this.timedRunner = timedRunner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (this.timedRunner) {
            this.timedRunner.lastRunTime = System.currentTimeMillis();
        }

        this.runnable.run();
    }
}
