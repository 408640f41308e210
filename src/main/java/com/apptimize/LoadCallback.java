package com.apptimize;

/**
 * Run when images loaded on request are ready: the live session's view of the screen is renewed.
 */
class LoadCallback extends BaseTask {
    final ImageLoader loader;

    LoadCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.listener != null) {
            loader.listener.requestUpdate();
        }
    }
}
