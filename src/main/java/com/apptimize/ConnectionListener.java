package com.apptimize;

import org.json.JSONObject;

/**
 * Events of a {@link WebSocketClient}.
 */
interface ConnectionListener {
    void onConnected();

    void onMessage(JSONObject message);

    void onClosed();
}
