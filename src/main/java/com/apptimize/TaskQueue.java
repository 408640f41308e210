/*
 * Holds the DeviceInfo, IdentityStore, SessionData and TaskCache collaborators that other
 * components fetch through getters, plus a list of pending BaseTask objects. Callers mark a
 * dispatch with beginDispatch, which uses a per-thread flag to reject a second begin on the same
 * thread. drainTasks clears that flag and runs queued tasks on the calling thread. enqueue only
 * appends, so nothing queued runs until drainTasks.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
    /**
     * Message for the IllegalStateException thrown by beginDispatch, produced once by decode
     * during class initialisation.
     */
    private static final String errorMessage = decode("");

    private DeviceInfo transport;
    private IdentityStore scheduler;
    private SessionData executorConfig;
    private TaskCache cache;

    public static int instanceCount = 0;

    public TaskQueue(DeviceInfo transport, IdentityStore scheduler, SessionData executorConfig) {
        this(transport, scheduler, executorConfig, null);
    }

    public TaskQueue(DeviceInfo transport, IdentityStore scheduler, SessionData executorConfig, TaskCache cache) {
        this.transport = transport;
        this.scheduler = scheduler;
        this.executorConfig = executorConfig;
        // A null cache argument, as passed by the three-argument constructor, is replaced with a
        // new TaskCache, so getCache never returns null.
        this.cache = cache != null ? cache : new TaskCache();
        if (BaseTask.debugEnabled) {
            ++instanceCount;
        }
    }

    public DeviceInfo getTransport() { return transport; }
    public IdentityStore getScheduler() { return scheduler; }
    public SessionData getExecutorConfig() { return executorConfig; }
    public TaskCache getCache() { return cache; }


    /**
     * Calling this twice on one thread without drainTasks in between throws; the flag is per
     * thread, so other threads are unaffected.
     */
    public void beginDispatch() {
        if (dispatching.get()) {
            throw new IllegalStateException(errorMessage);
        }
        dispatching.set(true);
    }

    private ThreadLocal<Boolean> dispatching = new DispatchingFlag(this);

    public void drainTasks() {
        final int count = instanceCount;

        dispatching.set(false);

        // Iterates over a snapshot copy, so removing from pendingTasks inside the loop does not
        // disturb iteration, and tasks enqueued while one runs stay queued for a later drain. Each
        // task is removed before it runs, so a task that throws has already left the list.
        for (BaseTask task : new ArrayList<BaseTask>(pendingTasks)) {
            pendingTasks.remove(task);
            task.run();
            if (count != 0) {
                break;
            }
        }
    }

    public boolean isDispatching() {
        return dispatching.get();
    }

    private List<BaseTask> pendingTasks = new ArrayList<BaseTask>();
    public void enqueue(BaseTask task) {
        pendingTasks.add(task);
    }

    /**
     * Each char is XORed with one of five keys chosen by its position modulo 5; for example,
     * position 7 gives 7 % 5 = 2 and uses the case 2 key. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }
}
