/*
 * Passes a single Android message to the message handler's processMessage when run, on whatever
 * thread runs this task.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageOtherTask extends BaseTask {

    final Message msg;
    final MessageHandler messageHandler;

    DispatchMessageOtherTask(MessageHandler messageHandler, Message msg) {
        this.messageHandler = messageHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        messageHandler.processMessage(msg);
    }
}
