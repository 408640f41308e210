package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the events of the {@link SyncClient}'s websocket to the client: introduces the session once open,
 * lets {@link ErrorReporter} send over the socket while it is open, and dispatches incoming messages.
 */
class TransportListener implements ConnectionListener {
    final SyncClient client;

    private TransportListener(SyncClient client) {
        this.client = client;
    }

    TransportListener(SyncClient client, Object unused) {
        this(client);
    }

    @Override
    public void onConnected() {
        ErrorReporter.setListener(client.transport);
        try {
            JSONObject hello = new JSONObject();
            hello.put("apiKey", client.apiKey);
            hello.put("userId", client.userId);
            hello.put("sessionId", client.sessionId);
            client.sendCommand(hello);
        } catch (JSONException e) {
            AppLog.errorWithThrowable(SyncClient.TAG, "", e);
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        client.handleMessage(message, client.sdkContext);
    }

    @Override
    public void onClosed() {
        ErrorReporter.clearListener();
    }
}
