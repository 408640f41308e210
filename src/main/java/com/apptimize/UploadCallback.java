package com.apptimize;

/**
 * Logs how the identity upload of an {@link ApiClientUploadTask} ended.
 */
class UploadCallback {
    final ApiClientUploadTask task;

    UploadCallback(ApiClientUploadTask task) {
        this.task = task;
    }

    void onSuccess() {
        AppLog.verbose(GuidManager.TAG, task.requestTask.guid);
    }

    void onFailure(Exception e) {
        AppLog.warningWithThrowable(GuidManager.TAG, task.requestTask.guid, e);
    }
}
