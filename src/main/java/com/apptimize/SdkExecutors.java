package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared thread pools: {@code serial} runs one task at a time in order, {@code background} runs tasks in parallel.
 */
final class SdkExecutors {
    static final ExecutorService serial = Executors.newSingleThreadExecutor();
    static final ExecutorService background = Executors.newCachedThreadPool();

    private SdkExecutors() {
    }
}
