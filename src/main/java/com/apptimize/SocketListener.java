package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the live-session messages that concern the screen, from {@link SyncClient}.
 */
interface SocketListener {
    void onEventReceived(JSONObject data);

    void onSessionStart(JSONObject data);

    void onEventFlush(JSONObject data);

    void onSessionEnd(JSONObject data);

    void onMetricUpdate(JSONObject data);

    void onConfigUpdate(JSONObject data);

    void onReset();
}
