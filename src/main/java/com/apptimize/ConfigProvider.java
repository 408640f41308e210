package com.apptimize;

/**
 * Preprocessor of metadata: reads the platform details again before the metadata is processed.
 */
class ConfigProvider implements CallbackHandler {
    private final PlatformInfo platformInfo;

    ConfigProvider(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }

    @Override
    public void onStart(ExperimentBase experiment, BaseTask task) {
        platformInfo.load();
        task.run();
    }

    @Override
    public void onFinish(ExperimentBase experiment, BaseTask task) {
        task.run();
    }
}
