/*
 * Runs a list of preprocessors ahead of a completion callback. The first handler gets the metadata
 * and a callback that ExperimentProcessor.wrapCallback builds from the rest of the list and the
 * completion callback.
 */
package com.apptimize;

final class PreprocessAndCompleteTask extends BaseTask {
    final BaseTask completionCallback;
    final PreprocessorList preprocessors;
    final ExperimentBase metaData;

    PreprocessAndCompleteTask(PreprocessorList preprocessors, BaseTask completionCallback, ExperimentBase metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // With no list, the completion callback runs at once, and the method returns while
        // BaseEvent.flag is zero.
        if (this.preprocessors == null) {
            this.completionCallback.run();
            if (BaseEvent.flag == 0) {
                return;
            }
        }
        CallbackHandler handler = (CallbackHandler) this.preprocessors.first();
        ExperimentBase metaData = this.metaData;
        handler.onFinish(metaData, ExperimentProcessor.wrapCallback(metaData, this.preprocessors.rest(), this.completionCallback));
    }
}
