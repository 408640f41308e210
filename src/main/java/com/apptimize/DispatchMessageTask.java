/*
 * Passes a single Android message to the handler's processMessage when run, so processing happens
 * on the thread that runs this task.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageTask extends BaseTask {

    final Message msg;
    final MessageHandler messageHandler;

    DispatchMessageTask(MessageHandler messageHandler, Message msg) {
        this.messageHandler = messageHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        messageHandler.processMessage(msg);
    }
}
