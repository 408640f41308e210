package com.apptimize;

class SessionTimerCallback implements  TimerListener {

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
                if(client.state==SessionState.ACTIVE)
                {
                    client.state=SessionState.CLOSING;
                    client.markClosing();

                    if (!SyncClient.unitTest)
                        break check;
                }
                if(client.state==SessionState.INACTIVE)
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
        client.messageHandler.schedule(5L);
    }
}
