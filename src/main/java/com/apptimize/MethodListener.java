package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the calls of a hooked method (see SdkController.dispatch).
 */
abstract class MethodListener {
    // opaque flags SdkController reads; they stay at their neutral value
    static boolean guardFlag;
    static int guardCount;

    abstract void onCall(Method target, Object thisVal, Object[] args, Object behavior);
}
