package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's worker: the one background thread on which the SDK changes its state, the session it runs in, the
 * live-session callbacks it starts, and the objects it shares with the app's other processes, by class name.
 */
public class SessionData {
    static final String TAG = SessionData.class.getSimpleName();

    // opaque flag read by the message tasks; it stays at its neutral value
    static boolean flowFlag;

    private volatile Thread thread;
    private final ScheduledExecutorService executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final List<SocketCallback> callbacks = new ArrayList<SocketCallback>();
    private final Map<String, LogSink> shared = new HashMap<String, LogSink>();

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    /** Whether the caller runs on the worker, where the SDK's state may be changed in place. */
    public boolean isEnabled() {
        return isCurrentThread();
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    public void assertCurrentThread() {
        if (!isCurrentThread()) {
            AppLog.warning(TAG, Thread.currentThread().getName());
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    Object getLogInfo() {
        return sessionId;
    }

    public synchronized void addCallback(SocketCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** The network may be used: each live-session callback checks its connection. */
    public synchronized void start() {
        for (SocketCallback callback : callbacks) {
            callback.runCheck();
        }
    }

    public synchronized void stop() {
        callbacks.clear();
    }

    synchronized void register(String className, LogSink sink) {
        shared.put(className, sink);
    }

    public synchronized LogSink lookup(String className) {
        return shared.get(className);
    }
}
