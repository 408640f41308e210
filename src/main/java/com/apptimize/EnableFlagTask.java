/*
 * Marks sync results as applied; ResponseHandlingTask supplies it as the callback when it records
 * a parsed response.
 */
package com.apptimize;

class EnableFlagTask extends BaseTask {

    final ResponseHandlingTask task;

    EnableFlagTask(ResponseHandlingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        SyncRunner.setApplied(true);
    }
}
