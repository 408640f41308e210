package com.apptimize;

/**
 * Reconnects the client if it is in the disconnected state.
 */
class ConditionalRefreshTask extends BaseTask{
    final WebSocketClient client;

    ConditionalRefreshTask(WebSocketClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        synchronized (client) {
            if (client.state == SessionState.DISCONNECTED) {
                client.subscribeAndConnect();
            }
        }

    }
}
