package com.apptimize;

import java.util.TimerTask;

/**
 * Opens the socket again once the reconnect delay has passed.
 */
class ReconnectTask extends TimerTask {
    final WebSocketClient client;

    ReconnectTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.markClosing();
    }
}
