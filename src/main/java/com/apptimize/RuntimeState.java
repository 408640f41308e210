package com.apptimize;

import android.os.Debug;

// Whether the runtime blocks hooking now: a debugger is attached.
final class RuntimeState {
    private static boolean blocked;

    static boolean isBlocked() {
        return blocked;
    }

    static void refresh(TaskQueue sdkContext) {
        blocked = Debug.isDebuggerConnected();
    }
}
