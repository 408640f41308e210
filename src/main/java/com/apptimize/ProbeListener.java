package com.apptimize;

import java.lang.reflect.Method;

// Hears the probe call; the hooks work when it was heard.
class ProbeListener extends MethodListener {
    static volatile boolean heard;

    @Override
    void onCall(Method target, Object thisVal, Object[] args, Object behavior) {
        heard = true;
    }
}
