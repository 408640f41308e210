/*
 * Flushes the EventBatcher only if the queue's executor config reports enabled at the moment run
 * executes. Otherwise running does nothing.
 */
package com.apptimize;

final class PersistTask extends BaseTask {
    final EventBatcher persister;
    final TaskQueue env;

    PersistTask(final TaskQueue env, final EventBatcher persister) {
        this.env = env;
        this.persister = persister;
    }

    public void run() {
        if (this.env.getExecutorConfig().isEnabled()) {
            persister.flush();
        }
    }
}
