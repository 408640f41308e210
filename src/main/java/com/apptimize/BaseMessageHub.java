package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The hub that passes values and property ids between the app's processes: {@link ProcessMessageHub} in the main
 * process, {@link MessageHandler} in the others.
 */
abstract class BaseMessageHub {
    BaseMessageHub() {
    }

    /**
     * The messenger other processes send this hub's messages to.
     */
    public abstract Messenger getMessenger();

    public abstract void verifyPropertyId(Message message);

    public abstract void broadcastValue(Message message);

    public abstract void broadcastPropertyId(String className, long propertyId);
}
