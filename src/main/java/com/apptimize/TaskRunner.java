package com.apptimize;

/**
 * Runs a task in place, on the caller's thread, so that a failure of the task is logged under the caller's tag
 * instead of ending the thread.
 */
final class TaskRunner {
    private TaskRunner() {
    }

    static void execute(String tag, Runnable task) {
        execute(tag, task, null);
    }

    static void execute(String tag, Runnable task, String name) {
        try {
            task.run();
        } catch (Throwable t) {
            AppLog.errorWithThrowable(tag, name != null ? name : task.getClass().getSimpleName(), t);
        }
    }

    static void post(String tag, Runnable task) {
        execute(tag, task, null);
    }

    static void post(String tag, Runnable task, String name) {
        execute(tag, task, name);
    }
}
