package com.apptimize;

/**
 * Reports a variant as seen, from the caller's thread over to the main thread.
 */
final class VariantReporter extends BaseTask {
    final long variantId;

    VariantReporter(long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        MainThreadExecutor.post(new ReportVariantTask(this));
    }
}
