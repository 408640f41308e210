/*
 * Each run posts a new FlushSessionTask to the main-thread executor, which then flushes the
 * experiment store on that thread.
 */
package com.apptimize;

final class InitLoggerTask extends BaseTask {

    @Override
    public void run() {
        MainThreadExecutor.post(new FlushSessionTask(this));
    }
}
