package com.apptimize;

/**
 * Flag that the metadata parser reads around its loops; it stays 0.
 */
final class FlowControl {
    static int mode;

    private FlowControl() {
    }
}
