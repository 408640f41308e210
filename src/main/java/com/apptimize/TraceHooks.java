package com.apptimize;

import java.lang.reflect.Method;

// Traces hooked calls into the debug trace while a tracer is set.
class TraceHooks {
    static volatile TraceHooks tracer;

    void beginCall(Method target, int argCount) {
        DebugLog.log(target.getName() + " " + argCount);
    }

    void endCall() {
        DebugLog.log("");
    }
}
