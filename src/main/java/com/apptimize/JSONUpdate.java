/*
 * Downloads a URL in full on the calling thread and reports either the bytes or the failure to the
 * callback.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads the content of a resource URL.
 */
class JSONUpdate {
    void fetch(String url, UrlFetchCallback callback) {
        try {
            HttpURLConnection connection = ApiClient.request(url, null);
            try {
                int code = connection.getResponseCode();
                // Integer division treats any 2xx code as success. For example, 204 / 100 is 2,
                // while 304 / 100 is 3 and fails with the URL and code.
                if (code / 100 != 2) {
                    callback.onFailure(url, new IOException(url + " " + code));
                    return;
                }
                callback.onSuccess(url, CryptoUtils.readAll(connection.getInputStream()));
            } finally {
                // The connection is released on success, on a failed status and when reading
                // throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connection and read errors go to the same failure path as bad statuses.
            callback.onFailure(url, e);
        }
    }
}
