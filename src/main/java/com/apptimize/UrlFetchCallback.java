package com.apptimize;

/**
 * Hands the result of a resource download to the callback the {@link UrlFetchTask} was given.
 */
class UrlFetchCallback {
    final FetchUrlTask task;

    UrlFetchCallback(FetchUrlTask task) {
        this.task = task;
    }

    void onSuccess(String url, byte[] content) {
        task.urlFetchTask.callback.onSuccess(url, content);
    }

    void onFailure(String url, Exception e) {
        task.urlFetchTask.callback.onFailure(url, e);
    }
}
