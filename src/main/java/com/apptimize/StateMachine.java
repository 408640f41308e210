/*
 * A Handler on the given looper that turns each message for its MessageHandler owner into a
 * MessageStateTask run through TaskRunner, so an error thrown while handling it is logged under
 * MessageHandler's tag.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the replies the main process sends to a {@link MessageHandler}.
 */
class StateMachine extends Handler {
    final MessageHandler owner;

    StateMachine(MessageHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskRunner.execute(MessageHandler.TAG, new MessageStateTask(this, msg));
    }

    private void handleOther(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * Static way to reach Handler's default handling, through the private handleOther.
     */
    static void handleDefault(StateMachine machine, Message msg) {
        machine.handleOther(msg);
    }
}
