package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP calls of the SDK: fetching the JSON behind attribute URLs and uploading the install's identity.
 */
class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    private final String uploadUrl;

    /**
     * @param uploadUrl where {@link #upload} posts to
     */
    ApiClient(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * Requests the URL (a GET, or a POST of the body when there is one) and gives the JSON answer to the callback.
     */
    void fetch(String url, String body, ApiUrlFetchCallback callback) {
        try {
            HttpURLConnection connection = request(url, body.length() == 0 ? null : body);
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    callback.onFailure(url, new IOException(url + " " + code));
                    return;
                }
                callback.onSuccess(url, new JSONObject(new String(CryptoUtils.readAll(connection.getInputStream()), "UTF-8")));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onFailure(url, e);
        } catch (JSONException e) {
            callback.onFailure(url, e);
        }
    }

    /**
     * Posts the value under the key to the upload URL.
     */
    void upload(String key, String value, UploadCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put(key, value);
            HttpURLConnection connection = request(uploadUrl, body.toString());
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    callback.onFailure(new IOException(uploadUrl + " " + code));
                    return;
                }
                callback.onSuccess();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onFailure(e);
        } catch (JSONException e) {
            callback.onFailure(e);
        }
    }

    static HttpURLConnection request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        return connection;
    }
}
