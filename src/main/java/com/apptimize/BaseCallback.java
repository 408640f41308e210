package com.apptimize;

/**
 * A write transaction on the SDK's database: {@link #commit()} keeps what was written, {@link #close()} ends it.
 */
public interface BaseCallback {
    void commit();

    void close();
}
