/*
 * Writes verbose log lines under the view node tag, joining a message and the view or value with a
 * space.
 */
package com.apptimize;

import android.view.View;

/**
 * Verbose traces of the view state updates.
 */
final class DebugTrace {
    private DebugTrace() {
    }

    static void traceView(String message, View view) {
        AppLog.verbose(ViewNode.TAG, message + " " + view);
    }

    static void trace(String message, Object value) {
        AppLog.verbose(ViewNode.TAG, message + " " + value);
    }
}
