package com.apptimize;

import java.util.List;

/**
 * Runs the callbacks of an image request once all its images are loaded.
 */
class CompletionCallback extends BaseTask {
    final ImageLoader loader;
    final int requestId;

    CompletionCallback(ImageLoader loader, int requestId) {
        this.loader = loader;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        List<BaseTask> list = loader.callbacks.remove(requestId);
        if (list == null) {
            return;
        }
        for (BaseTask callback : list) {
            callback.run();
        }
    }
}
