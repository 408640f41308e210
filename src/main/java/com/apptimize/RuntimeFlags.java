package com.apptimize;

// Opaque flags that some files read; they stay at their neutral value.
final class RuntimeFlags {
    static boolean debugToggle;
    static boolean flag;
    static int mode;

    // An intercepted call goes to the hooked method's handler or listeners.
    static Object run(String tag, Object behavior, HookedCall call, boolean traced) {
        return SdkController.dispatch(call.thisVal, call.method, behavior, call.args);
    }
}
