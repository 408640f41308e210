package com.apptimize;

import java.lang.reflect.Method;

/**
 * Trace of the app's writes to changed view properties.
 */
final class BindingTrace {
    private BindingTrace() {
    }

    static void record(ViewBinding<?, ?, ?> binding, Method method) {
        AppLog.verbose(ViewNode.TAG, binding.getName() + " " + method);
    }
}
