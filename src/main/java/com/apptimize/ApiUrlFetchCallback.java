package com.apptimize;

import org.json.JSONObject;

/**
 * Logs a failed fetch of an attribute URL.
 */
class ApiUrlFetchCallback {
    ApiUrlFetchCallback(ApiUrlFetchTask task) {
    }

    void onSuccess(String url, JSONObject json) {
    }

    void onFailure(String url, Exception e) {
        AppLog.warningWithThrowable(LogTags.FETCH, url, e);
    }
}
