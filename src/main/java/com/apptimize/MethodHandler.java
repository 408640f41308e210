package com.apptimize;

import java.lang.reflect.Method;

// Replaces a hooked method's behaviour (see SdkController.setHandler).
interface MethodHandler {
    Object handle(Method target, Object thisVal, Object behavior);
}
