/*
 * Runs the task held by the RunOnThreadTask that created it; RunOnThreadTask posts this wrapper to
 * TaskRunner.
 */
package com.apptimize;

class RunnableWrapperTask extends BaseTask {
    final RunOnThreadTask runOnThreadTask;

    RunnableWrapperTask(RunOnThreadTask runOnThreadTask) {
        this.runOnThreadTask = runOnThreadTask;
    }

    @Override
    public void run() {
        this.runOnThreadTask.runnable.run();
    }
}
