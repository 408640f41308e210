package com.apptimize;

import java.lang.reflect.Method;

/**
 * Binds an object's methods by name; {@link #build} gives the {@link Logger} whose {@code log(name, args)} calls
 * them on the SDK worker.
 */
class ExperimentBinding {
    private final MethodCallBuilder builder;

    ExperimentBinding(Object owner) {
        this.builder = new MethodCallBuilder(owner);
    }

    ExperimentBinding bind(String name, Method method) {
        builder.bind(name, method);
        return this;
    }

    Logger build(SessionData worker) {
        return new Logger(worker, builder.sink(worker));
    }
}
