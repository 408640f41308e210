package com.apptimize;

/**
 * Base of the SDK's tasks: a Runnable that the executors run on the worker or the main thread.
 */
public abstract class BaseTask implements Runnable {
    // opaque flags read by some files; they stay at their neutral value
    public static boolean stateFlag;
    public static boolean active;
    public static boolean debugEnabled;
    public static int guardCount;

    @Override
    public abstract void run();
}
