/*
 * Calls the held Downloader's execute() on whatever thread runs this task.
 */
package com.apptimize;

class ExecuteTask extends BaseTask {
    final Downloader downloader;

    ExecuteTask(Downloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        this.downloader.execute();
    }
}
