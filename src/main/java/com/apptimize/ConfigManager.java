package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the metadata download ({@link SyncCheckTask}) on request and again after each refresh interval.
 */
public class ConfigManager {
    final SyncRunner runner;
    final TaskQueue env;
    private final ScheduledExecutorService executor;
    private final long refreshInterval;
    private final RefreshController controller = new RefreshController(this);
    ScheduledFuture<?> pending;

    /**
     * @param url the metadata URL
     * @param refreshInterval milliseconds between downloads; 0 or less downloads only on request
     */
    public ConfigManager(String url, ExperimentStore store, TaskQueue env, ScheduledExecutorService executor, long refreshInterval) {
        this.runner = new SyncRunner(this, url, store, env);
        this.env = env;
        this.executor = executor;
        this.refreshInterval = refreshInterval;
    }

    /**
     * Downloads the metadata now, on the executor.
     */
    public synchronized void refresh() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        executor.execute(new SyncCheckTask(runner, env));
    }

    synchronized void scheduleNext() {
        if (refreshInterval > 0 && pending == null) {
            pending = executor.schedule(controller, refreshInterval, TimeUnit.MILLISECONDS);
        }
    }
}
