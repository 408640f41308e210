package com.apptimize;

/**
 * Submits the wrapped task to the NetworkMonitor when run, instead of running it itself.
 */
class ForwardRunnableTask extends BaseTask {
    final BaseTask runnable;
    final NetworkMonitor networkMonitor;

    ForwardRunnableTask(NetworkMonitor networkMonitor, BaseTask runnable) {
        this.networkMonitor = networkMonitor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        this.networkMonitor.submit(this.runnable);
    }
}
