package com.apptimize;

import java.lang.reflect.Method;

// One intercepted call: the method, its receiver, its default behaviour and its arguments.
class HookedCall {
    final Method method;
    final Object thisVal;
    final Object behavior;
    final Object[] args;

    HookedCall(Method method, Object thisVal, Object behavior, Object[] args) {
        this.method = method;
        this.thisVal = thisVal;
        this.behavior = behavior;
        this.args = args;
    }
}
