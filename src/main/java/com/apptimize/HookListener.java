package com.apptimize;

import java.lang.reflect.Method;

// Hears the platform's own hook entry and hands it to its bridge.
class HookListener extends MethodListener {
    final NativeMethodBridge bridge;

    HookListener(NativeMethodBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    void onCall(Method target, Object thisVal, Object[] args, Object behavior) {
        DebugLog.log(target.getName());
    }
}
