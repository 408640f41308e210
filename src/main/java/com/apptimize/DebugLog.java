package com.apptimize;

import java.io.IOException;
import java.io.Writer;

/**
 * The SDK's debug trace: while one is set as {@link #sink}, each line goes to its outputs, which a
 * {@link FlushStreamsTask} flushes in the background.
 */
class DebugLog {
    static final String TAG = DebugLog.class.getSimpleName();

    static volatile DebugLog sink;
    // slots kept per timing record
    static final int slotCount = 8;

    final Writer primaryOutput;
    final Writer secondaryOutput;
    boolean flushPending;

    DebugLog(Writer primaryOutput, Writer secondaryOutput) {
        this.primaryOutput = primaryOutput;
        this.secondaryOutput = secondaryOutput;
    }

    static void log(String line) {
        final DebugLog log = sink;
        if (log == null) {
            return;
        }
        for (Writer output : new Writer[] {log.primaryOutput, log.secondaryOutput}) {
            if (output != null) {
                synchronized (output) {
                    try {
                        output.write(line + "\n");
                    } catch (IOException e) {
                        AppLog.errorForcedWithThrowable(TAG, line, e);
                    }
                }
            }
        }
        synchronized (log) {
            if (!log.flushPending) {
                log.flushPending = true;
                SdkExecutors.background.submit(new FlushStreamsTask(log));
            }
        }
    }
}
