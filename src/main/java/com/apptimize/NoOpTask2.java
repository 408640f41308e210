package com.apptimize;

final class NoOpTask2 extends BaseTask {
    @Override
    public void run() {
    }
}
