package com.apptimize;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;

// Methods the bridge must not hook on older runtimes: abstract and native ones.
class MethodFilter {
    static final AtomicReference<MethodFilter> reference = new AtomicReference<MethodFilter>();

    final TaskQueue sdkContext;

    MethodFilter(TaskQueue sdkContext) {
        this.sdkContext = sdkContext;
        reference.set(this);
    }

    boolean isExcluded(Method method) {
        return Modifier.isAbstract(method.getModifiers()) || Modifier.isNative(method.getModifiers());
    }
}
