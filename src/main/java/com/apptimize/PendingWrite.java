package com.apptimize;

/**
 * One value kept by {@link LocalStateStore}: the task that owns the value and the codec that reads it back.
 */
final class PendingWrite<T> {
    ValueCodec<T> store;
    DataTask<T> task;
}
