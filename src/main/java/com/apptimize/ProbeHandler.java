package com.apptimize;

import java.lang.reflect.Method;

// Hears the runtime's probed methods for the bridge.
class ProbeHandler extends MethodListener {
    final NativeMethodBridge bridge;

    ProbeHandler(NativeMethodBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    void onCall(Method target, Object thisVal, Object[] args, Object behavior) {
        DebugLog.log(target.getName());
    }
}
