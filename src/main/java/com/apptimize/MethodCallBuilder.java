package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds an object's methods by name; {@link #build} gives the {@link LogSink} that calls them on the SDK worker and
 * that the worker shares under the object's class name.
 */
class MethodCallBuilder {
    private final Object owner;
    private final Map<String, List<Method>> methods = new HashMap<String, List<Method>>();

    MethodCallBuilder(Object owner) {
        this.owner = owner;
    }

    MethodCallBuilder bind(String name, Method method) {
        method.setAccessible(true);
        if (!methods.containsKey(name)) {
            methods.put(name, new ArrayList<Method>());
        }
        methods.get(name).add(method);
        return this;
    }

    LogSink build(SessionData worker) {
        final LogSink sink = sink(worker);
        worker.register(owner.getClass().getName(), sink);
        return sink;
    }

    LogSink sink(SessionData worker) {
        return new LogSink(owner, methods, worker);
    }
}
