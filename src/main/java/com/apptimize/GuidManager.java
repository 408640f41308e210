package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Registers the install's GUID under the app key, through the {@link ApiClient}, off the caller's thread.
 */
class GuidManager {
    static final String TAG = GuidManager.class.getSimpleName();

    final String key;
    private final ApiClient apiClient;
    private final Executor executor;

    GuidManager(String key, ApiClient apiClient, Executor executor) {
        this.key = key;
        this.apiClient = apiClient;
        this.executor = executor;
    }

    void register(String guid) {
        executor.execute(new GuidRequestTask(this, apiClient, guid));
    }
}
