/*
 * Captures the arguments for a static setup method at construction and passes them on in one
 * reflective call when run. Failures are logged, not thrown.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Sets the hook platform up on the main thread, through its setup method.
class HookCall implements Runnable {
    final NativeMethodBridge bridge;
    final Method setupMethod;
    final long[] times;
    final String classDescriptor;
    final String classSourcePath;
    final Object handle;
    final String deviceInfo;
    final String identifier;
    final int targetSdk;
    final Shard shard;
    final boolean safeMode;

    HookCall(NativeMethodBridge bridge, Method setupMethod, long base, long lastEnd, long firstStart, long lastStart,
             long firstOther, long lastOther, String classDescriptor, String classSourcePath, Object handle,
             String deviceInfo, String identifier, int targetSdk, Shard shard, boolean safeMode) {
        this.bridge = bridge;
        this.setupMethod = setupMethod;
        // The six times are kept in constructor order and passed back in that same order as the
        // first six arguments.
        this.times = new long[] {base, lastEnd, firstStart, lastStart, firstOther, lastOther};
        this.classDescriptor = classDescriptor;
        this.classSourcePath = classSourcePath;
        this.handle = handle;
        this.deviceInfo = deviceInfo;
        this.identifier = identifier;
        this.targetSdk = targetSdk;
        this.shard = shard;
        this.safeMode = safeMode;
    }

    @Override
    public void run() {
        try {
            // Invoked as a static method, with a null receiver. The shard's index is passed in,
            // and the last flag tells whether a shard is assigned. An exception inside the method
            // reaches the catch wrapped in InvocationTargetException.
            setupMethod.invoke(null, times[0], times[1], times[2], times[3], times[4], times[5], classDescriptor,
                    classSourcePath, handle, deviceInfo, identifier, targetSdk, shard.index, 0, 0, 0, 0, safeMode,
                    shard != Shard.UNASSIGNED);
        } catch (Exception e) {
            // Errors are logged with the identifier under the bridge's class name, so a failed
            // setup does not end the thread running this.
            AppLog.errorWithThrowable(NativeMethodBridge.class.getSimpleName(), identifier, e);
        }
    }
}
