package com.apptimize;

// A piece of work the SDK runs by itself.
interface Runner {
    void run();
}
