/*
 * Runs each message on the looper given at construction by wrapping it in a MessageRouteTask and
 * executing that through TaskRunner under the hub's tag. handleDefault lets that task fall back to
 * the plain Handler behaviour.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the messages other processes send to the main process's {@link ProcessMessageHub}.
 */
class MessageRouter extends Handler {
    final ProcessMessageHub owner;

    MessageRouter(ProcessMessageHub owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskRunner.execute(ProcessMessageHub.TAG, new MessageRouteTask(this, msg));
    }

    private void handleOther(Message msg) {
        // The base Handler.handleMessage does nothing, so unhandled messages are dropped.
        super.handleMessage(msg);
    }

    static void handleDefault(MessageRouter router, Message msg) {
        router.handleOther(msg);
    }
}
