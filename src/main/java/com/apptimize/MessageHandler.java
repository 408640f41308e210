package com.apptimize;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub of a process other than the main one: registers with the main process's {@link ProcessMessageHub},
 * sends it this process's values and property ids, and applies what the main process sends back.
 */
class MessageHandler extends BaseMessageHub {
    static final String TAG = MessageHandler.class.getSimpleName();

    /**
     * Told whether this process owns the shared state.
     */
    interface StatusListener {
        void onActive();

        void onInactive();
    }

    private final SessionData config;
    private final Messenger host;
    private final int pid = Process.myPid();
    private final List<Message> unsent = new ArrayList<Message>();
    private MessageThread helper;
    private Messenger messenger;
    private Handler poster;
    private boolean registered = false;
    StatusListener statusListener;
    volatile boolean disabled = false;

    MessageHandler(SessionData config, Messenger host) {
        this.config = config;
        this.host = host;
    }

    @Override
    public synchronized Messenger getMessenger() {
        if (messenger == null) {
            helper = MessageThread.create();
            poster = new Handler(helper.getLooper());
            messenger = new Messenger(new StateMachine(this, helper.getLooper()));

            Message register = Message.obtain();
            register.what = 1;
            Bundle data = new Bundle();
            data.putInt("", pid);
            register.setData(data);
            register.replyTo = messenger;
            send(register);
        }
        return messenger;
    }

    @Override
    public void verifyPropertyId(Message message) {
        post(new DispatchMessageTask(this, withWhat(message, 5)));
    }

    @Override
    public void broadcastValue(Message message) {
        post(new DispatchMessageAltTask(this, withWhat(message, 2)));
    }

    @Override
    public void broadcastPropertyId(String className, long propertyId) {
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("", className);
        data.putLong("", propertyId);
        msg.setData(data);
        post(new DispatchMessageCopyTask(this, withWhat(msg, 5)));
    }

    /**
     * Sends the message to the main process once registered; keeps it until then.
     */
    void processMessage(Message msg) {
        msg.replyTo = getMessenger();
        synchronized (this) {
            if (!registered) {
                unsent.add(msg);
                return;
            }
        }
        send(msg);
    }

    /**
     * Another process changed a value: the listeners of its class read it again.
     */
    void handleUpdate(Message msg) {
        String className = msg.getData().getString("");
        config.lookup(className).getListener().notifyChanged();
    }

    /**
     * Registered with the main process: sends what was kept and asks for ownership of the shared state.
     */
    void refresh() {
        List<Message> kept;
        synchronized (this) {
            registered = true;
            kept = new ArrayList<Message>(unsent);
            unsent.clear();
        }
        for (Message msg : kept) {
            send(msg);
        }
        Message ownership = Message.obtain();
        ownership.what = 3;
        ownership.arg1 = pid;
        post(new DispatchMessageOtherTask(this, ownership));
    }

    /**
     * The main process announced a property id: it is compared with this process's own.
     */
    static void comparePropertyId(MessageHandler handler, Message msg) {
        String className = msg.getData().getString("");
        long remote = msg.getData().getLong("");
        long local = handler.config.lookup(className).getPropertyId(className, new Object[0]);
        new ChecksumSyncTask(handler, className, remote, local).run();
    }

    SessionData getConfig() {
        return config;
    }

    private void post(BaseTask task) {
        getMessenger();
        poster.post(task);
    }

    private static Message withWhat(Message message, int what) {
        Message msg = Message.obtain(message);
        msg.what = what;
        return msg;
    }

    private void send(Message msg) {
        try {
            host.send(msg);
        } catch (RemoteException e) {
            AppLog.errorForcedWithThrowable(TAG, String.valueOf(msg.what), e);
        }
    }
}
