package com.apptimize;

import android.os.HandlerThread;

/**
 * The thread a hub receives its messages on.
 */
final class MessageThread extends HandlerThread {
    private MessageThread() {
        super(MessageThread.class.getSimpleName());
    }

    static MessageThread create() {
        MessageThread thread = new MessageThread();
        thread.start();
        return thread;
    }
}
