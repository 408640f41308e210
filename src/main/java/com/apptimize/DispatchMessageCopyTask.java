/*
 * Passes one Android message to the message handler's processMessage when run, so the message is
 * handled on the thread that executes this task.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageCopyTask extends BaseTask {

    final Message msg;
    final MessageHandler messageHandler;

    DispatchMessageCopyTask(MessageHandler messageHandler, Message msg) {
        this.messageHandler = messageHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        messageHandler.processMessage(msg);
    }
}
