package com.apptimize;

// Stand-in for the native method-hook platform on the legacy runtime: the bridge without a native runtime behind it.
class LegacyHookPlatform extends NativeMethodBridge {
    LegacyHookPlatform(Class<?> implClass, TaskQueue sdkContext) {
        super(implClass, sdkContext);
    }
}
