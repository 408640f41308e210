package com.apptimize;

// Keeps when a TimestampTask last ran its task.
class TimedRunner {
    long lastRunTime;
}
