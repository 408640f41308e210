/*
 * Each run triggers a flush on the held main-thread executor.
 */
package com.apptimize;

class ExecuteFlushTask extends BaseTask {

    final MainThreadExecutor executor;

    ExecuteFlushTask(MainThreadExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        executor.flush();
    }
}
