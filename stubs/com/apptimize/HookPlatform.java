package com.apptimize;

// Stand-in for the native method-hook platform, which lives in a native library and payloads that a JVM cannot
// have: the platform is what SdkController drives (see Instrumenter).
interface HookPlatform extends Instrumenter {
}
