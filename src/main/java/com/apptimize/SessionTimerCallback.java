/*
 * A SocketCallback that works under the client's lock. It moves a subscribed client to
 * reconnect-pending and marks it closing, unsubscribes a disconnected one, and schedules later
 * checks on the client's reconnect timer.
 */
package com.apptimize;

class SessionTimerCallback implements  SocketCallback {

    final WebSocketClient client;

    SessionTimerCallback(WebSocketClient client)
    {
        this.client=client;
    }

    @Override
    public void
    runCheck()
    {
        synchronized(client)
        {
            check:
            {
                // Outside unit tests, the labeled break skips the disconnected check. Under
                // SyncClient.unitTest, the state is tested again after it was just set to
                // RECONNECT_PENDING.
                if(client.state==SessionState.SUBSCRIBED)
                {
                    client.state=SessionState.RECONNECT_PENDING;
                    client.markClosing();

                    if (!SyncClient.unitTest)
                        break check;
                }
                if(client.state==SessionState.DISCONNECTED)
                {
                    client.unsubscribe();
                }
            }
        }

    }


    @Override
    public void
    scheduleRetry()
    {
        // Schedules the next check with a delay of 5, in units that reconnectCheck decides.
        client.reconnectCheck.schedule(5L);
    }
}
