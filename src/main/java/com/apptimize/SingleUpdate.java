package com.apptimize;

/**
 * Handed to state listeners with an update that came from another process.
 */
public interface SingleUpdate {
}
