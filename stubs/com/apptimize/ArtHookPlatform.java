package com.apptimize;

// Stand-in for the native method-hook platform on ART: the bridge without a native runtime behind it.
class ArtHookPlatform extends NativeMethodBridge {
    ArtHookPlatform(Class<?> implClass, TaskQueue sdkContext) {
        super(implClass, sdkContext);
    }

    boolean isNewestRuntime() {
        return false;
    }
}
