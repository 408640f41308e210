package com.apptimize;

// Runs tasks and keeps when it last ran one (see TimestampTask).
class TimedRunner {
    long lastRunTime;

    void run(BaseTask task) {
        new TimestampTask(this, task).run();
    }
}
