package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the metadata from the configured URL and hands it to {@link ResponseHandlingTask}.
 */
class SyncRunner {
    static final String TAG = SyncRunner.class.getSimpleName();

    /** Set once downloaded metadata has been applied, cleared when none could be had. */
    private static boolean applied = false;

    static synchronized void setApplied(boolean value) {
        applied = value;
    }

    static synchronized boolean isApplied() {
        return applied;
    }

    /**
     * Takes metadata responses before they are parsed.
     */
    interface ResponseHandler {
        void handleResponse(JSONObject response);

        boolean isHandled();
    }

    final TaskQueue sdkContext;
    final ExperimentStore responseProcessor;
    final ConfigManager owner;
    final String url;
    ResponseHandler handler;
    String urlsHash;

    SyncRunner(ConfigManager owner, String url, ExperimentStore responseProcessor, TaskQueue sdkContext) {
        this.owner = owner;
        this.url = url;
        this.responseProcessor = responseProcessor;
        this.sdkContext = sdkContext;
    }

    /**
     * Makes one request for the metadata.
     * @return true if metadata was received
     */
    boolean attempt() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                AppLog.warning(TAG, url + " " + code);
                return false;
            }
            JSONObject response = new JSONObject(new String(CryptoUtils.readAll(connection.getInputStream()), "UTF-8"));
            new ResponseHandlingTask(this, response, connection, urlsHash).run();
            return true;
        } catch (IOException e) {
            AppLog.warningWithThrowable(TAG, url, e);
            return false;
        } catch (JSONException e) {
            AppLog.warningWithThrowable(TAG, url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * No metadata could be had: what was applied before no longer counts as current.
     */
    void reset() {
        setApplied(false);
    }

    /**
     * Ends a download round: the next one is scheduled.
     */
    void finish() {
        owner.scheduleNext();
    }
}
