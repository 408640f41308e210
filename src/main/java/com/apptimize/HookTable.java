package com.apptimize;

// Names of the platform's instance and static hook entry points; none are known without the native layer.
final class HookTable {
    static final String[] instanceMethodNames = {};
    static final String[] staticMethodNames = {};
}
