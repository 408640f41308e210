package com.apptimize;

// A part whose versioned state is started, stopped and uploaded by the SDK, and reloaded when another process changed it.
interface Cancelable {
    long currentVersion();

    void start();

    void stop();

    void upload();
}
