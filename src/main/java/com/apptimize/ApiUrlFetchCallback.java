package com.apptimize;

import org.json.JSONObject;

/**
 * Keeps the JSON fetched for an attribute URL in the {@link ApiClient}, where attribute conditions find it by URL.
 */
class ApiUrlFetchCallback {
    final ApiUrlFetchTask task;

    ApiUrlFetchCallback(ApiUrlFetchTask task) {
        this.task = task;
    }

    void onSuccess(String url, JSONObject json) {
        task.apiClient.putFetched(url, json);
    }

    void onFailure(String url, Exception e) {
        AppLog.warningWithThrowable(LogTags.FETCH, url, e);
    }
}
