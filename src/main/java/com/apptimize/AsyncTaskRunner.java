/*
 * Runs each BaseTask in the background by wrapping it in a RunOnThreadTask, with this runner
 * passed along, and submitting the wrapper to the injected executor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class AsyncTaskRunner {
    public AsyncTaskRunner(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(BaseTask task) {
        executor.submit(new RunOnThreadTask(this, task));
    }

    final static String TAG = AsyncTaskRunner.class.getSimpleName();

    private final ExecutorService executor;
}
