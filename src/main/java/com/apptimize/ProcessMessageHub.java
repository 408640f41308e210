/*
 * Coordinates other processes through Android Messengers, whose messages reach it through a
 * MessageRouter on a lazily started MessageThread. It keeps each registered client's pid and reply
 * Messenger, and caches the latest value bundle per class and property. Those bundles are
 * rebroadcast as what 2 and replayed to clients that register later. It grants exclusive ownership
 * to one pid at a time and tells clients to stop with what 5. It also compares property ids
 * reported by other processes against local ones, and reports mismatches through the DeviceInfo
 * dispatcher.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessMessageHub extends BaseMessageHub {

    public ProcessMessageHub(final SessionData config, Context context, final DeviceInfo dispatcher) {
        super();
        this.config = config;
        this.context = context;
        this.dispatcher = dispatcher;
        // This hub's own pid, used to skip itself when comparing and broadcasting.
        pid = Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // The first call starts the MessageThread and binds a MessageRouter to its looper; later
        // calls return the same Messenger.
        if (messenger == null) {
            helper = MessageThread.create();
            messenger = new Messenger(new MessageRouter(this, helper.getLooper()));
        }
        return messenger;
    }

    @Override
    public void verifyPropertyId(Message message) {
        final Bundle data = message.getData();
        final String className = data.getString(STRINGS[8]);
        final String propertyName = data.getString(STRINGS[7]);
        final long remotePropertyId = data.getLong(STRINGS[9]);
        final Object[] args = (Object[]) data.getSerializable(STRINGS[4]);
        final LogSink sink = config.lookup(className);
        int senderPid = data.getInt(STRINGS[5]);
        // The sender is added before the size check, so a size of 1 means it is the first
        // subscriber since broadcastPropertyId last cleared this class.
        subscribersFor(className).add(senderPid);

        if (senderPid != pid) {
            final long propertyId = sink.getPropertyId(propertyName, args);
            if (subscribersFor(className).size() == 1 && remotePropertyId != propertyId) {
                // Adding the local pid raises the count to 2, so later senders for this class skip
                // the comparison until the set is cleared again.
                subscribersFor(className).add(pid);

                AppLog.warning(TAG, String.format(STRINGS[6], propertyName, className, Arrays.toString(args), remotePropertyId, propertyId));

                dispatcher.report(ErrorCategory.PROPERTY_ID_MISMATCH, new PropertyMismatchReport(this, className, propertyName, args, remotePropertyId, propertyId));
            }
        }

        // The listener is notified whether or not a mismatch was found, and also for messages sent
        // from this same process.
        sink.getListener().notifyChanged();
    }

    /**
     * Creates the set on first use; the returned set is the live map entry, so callers change it
     * in place.
     */
    private Set<Integer> subscribersFor(String className) {
        if(!subscribers.containsKey(className)) {
            subscribers.put(className, new HashSet<Integer>());
        }

        return subscribers.get(className);
    }

    private void sendSafely(Messenger msgr, Message msg) {
        // At most three attempts. TransactionTooLargeException waits 30 ms and retries, any other
        // RemoteException is logged and ends the attempts, and a third too-large failure drops the
        // message with nothing logged.
        for (int tries = 0; tries < 3; tries++) {
            try {
                msgr.send(msg);
                return;
            } catch (RemoteException e) {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    // wait briefly before trying again
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {

                    }
                } else {
                    AppLog.errorForcedWithThrowable(TAG, STRINGS[2], e);
                    return;
                }
            }
        }
    }

    public void handleRegister(Message msg) {
        final int clientPid = msg.getData().getInt(STRINGS[3]);
        // Registering the same pid again replaces its stored Messenger.
        registeredPids.add(clientPid);
        clientMessengers.put(clientPid, msg.replyTo);

        Message reply = Message.obtain();
        // Acknowledges the registration with what 4. It then sends either a stop (what 5) if
        // closing has begun, or each cached value bundle as what 2.
        reply.what = 4;
        sendSafely(msg.replyTo, reply);

        if (closing) {
            Message m = Message.obtain();
            m.what = 5;
            sendSafely(msg.replyTo, m);
        } else {
            // send the new guest the cached values
            for (Map.Entry<String, Bundle> e : cachedBundles.entrySet()) {
                Message m = Message.obtain();
                m.what = 2;
                m.setData(e.getValue());
                sendSafely(msg.replyTo, m);
            }
        }
    }

    @Override
    public void broadcastValue(Message message) {
        // Message.obtain(message) copies the incoming message and its data, so changing what to 2
        // leaves the original as it was.
        Message msg = Message.obtain(message);
        msg.what = 2;

        // Pruning first keeps messages from going to processes that have exited.
        pruneDeadProcesses();
        // send the new values to all guests
        for (Map.Entry<Integer, Messenger> e : clientMessengers.entrySet()) {
            sendSafely(e.getValue(), msg);
        }

        final Bundle data = message.getData();
        final String className = data.getString(STRINGS[10]);
        final String propertyName = data.getString(STRINGS[11]);
        final String valueName = className + "" + propertyName;

        // cache to send to newly registered guests
        cachedBundles.put(valueName, data);
    }

    final void handleOwnership(Message msg) {
        int ownerPid = msg.arg1;
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;

        // Grants when nobody owns (0) or the requester already owns; arg1 is 1 on grant and 0 on
        // refusal. For example, with no owner, pid 200 is granted; pid 300 is then refused until
        // 200 releases.
        if (owningPid == ownerPid || owningPid == 0) {
            owningPid = ownerPid;
            reply.arg1 = 1;
        }

        sendSafely(msg.replyTo, reply);
    }

    final void handleRelease(Message msg) {
        // Only the current owner can release; a release from any other pid is ignored.
        if (owningPid == msg.arg1) {
            owningPid = 0;
        }
    }

    final void broadcastStop() {
        if (!closing) {
            // Setting the flag makes the stop broadcast happen once, and it also makes
            // handleRegister send a stop to clients that register afterwards.
            closing = true;
            Message m = Message.obtain();
            m.what = 5;
            for (Map.Entry<Integer, Messenger> e : clientMessengers.entrySet()) {
                sendSafely(e.getValue(), m);
            }
        }
    }

    private void pruneDeadProcesses() {
        // Drops registered pids that are missing from the running-process list, along with their
        // Messengers; cachedBundles and subscribers keep their entries.
        ActivityManager am = (ActivityManager) context.getSystemService(STRINGS[12]);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

        // without the process list nothing can be pruned
        if (procInfos == null) {
            AppLog.warning(TAG, STRINGS[13]);
            return;
        }

        Set<Integer> runningPids = new HashSet<>();

        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            runningPids.add(procInfo.pid);
        }

        Iterator<Integer> iter = registeredPids.iterator();
        while(iter.hasNext()) {
            Integer registeredPid = iter.next();

            if (!runningPids.contains(registeredPid)) {
                iter.remove();
                clientMessengers.remove(registeredPid);
            }
        }
    }

    private boolean isSoleSubscriber(int pid, String className) {
        return subscribersFor(className).size() == 1 && subscribersFor(className).contains(pid);
    }

    @Override
    public void broadcastPropertyId(String className, long propertyId) {
        pruneDeadProcesses();
        Bundle data = new Bundle();
        data.putString(STRINGS[0], className);
        data.putLong(STRINGS[1], propertyId);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);

        for (Map.Entry<Integer, Messenger> e : clientMessengers.entrySet()) {
            // Skips this process and any client that is the only subscriber of the class; equals
            // autoboxes pid and compares Integer values.
            if (e.getKey().equals(pid) || isSoleSubscriber(e.getKey(), className)) {
                continue;
            }

            sendSafely(e.getValue(), msg);
        }

        // Resets the class's subscribers so verifyPropertyId starts comparing again from the first
        // sender.
        subscribersFor(className).clear();
    }

    // Decodes a string stored XOR-scrambled with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles by index % 5: index 4 uses 16, and index 9 also uses 16.
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Fourteen bundle keys and log messages, built once at class load and read by fixed index
     * throughout the class.
     */
    private static final String[] STRINGS = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
    final private SessionData config;
    final private int pid;
    final static String TAG = ProcessMessageHub.class.getSimpleName();
    /**
     * Reply Messengers keyed by client pid, kept in step with registeredPids during pruning.
     */
    private Map<Integer, Messenger> clientMessengers = new HashMap<Integer, Messenger>();
    private Set<Integer> registeredPids = new HashSet<Integer>();
    private Map<String, Bundle> cachedBundles = new HashMap<String, Bundle>();
    private Messenger messenger = null;
    private MessageThread helper;
    private final Context context;
    private boolean closing = false;
    /**
     * Per class name, the pids that sent a property id check since the last broadcastPropertyId
     * for that class.
     */
    private Map<String, Set<Integer>> subscribers = new HashMap<String, Set<Integer>>();
    private final DeviceInfo dispatcher;
    /**
     * Zero means nobody holds ownership.
     */
    private int owningPid = 0;
}
