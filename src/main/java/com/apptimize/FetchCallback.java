package com.apptimize;

/**
 * Gets the outcome of a resource download.
 */
interface FetchCallback {
    void onSuccess(String url, byte[] content);

    void onFailure(String url, Exception e);
}
