/*
 * Starts a fetch of the stored URL through the JSONUpdate reached via the fetch task's runner
 * owner; a UrlFetchCallback wrapping this task receives the result.
 */
package com.apptimize;

class FetchUrlTask extends BaseTask {
    final UrlFetchTask urlFetchTask;

    FetchUrlTask(UrlFetchTask urlFetchTask) {
        this.urlFetchTask = urlFetchTask;
    }

    @Override
    public void run() {
        JSONUpdate update = this.urlFetchTask.runner.owner.jsonUpdate;
        String url = this.urlFetchTask.url;
        update.fetch(url, new UrlFetchCallback(this));
    }
}
