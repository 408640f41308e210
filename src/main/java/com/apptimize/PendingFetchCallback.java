package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps each downloaded resource in the CategoryStore and runs the continuation once the last one is in.
 * A failed download counts as done, so processing goes on without it.
 */
class PendingFetchCallback implements FetchCallback {
    final TrackedEventRunner runner;
    final AtomicInteger remaining;
    final BaseTask onComplete;
    final TriggerMoment triggerMoment;

    PendingFetchCallback(TrackedEventRunner runner, AtomicInteger remaining, BaseTask onComplete, TriggerMoment triggerMoment) {
        this.runner = runner;
        this.remaining = remaining;
        this.onComplete = onComplete;
        this.triggerMoment = triggerMoment;
    }

    @Override
    public void onSuccess(String url, byte[] content) {
        runner.owner.onLoaded(url, content);
        countDown();
    }

    @Override
    public void onFailure(String url, Exception e) {
        AppLog.warningWithThrowable(CategoryStore.TAG, url, e);
        countDown();
    }

    private void countDown() {
        if (remaining.decrementAndGet() == 0) {
            onComplete.run();
        }
    }
}
