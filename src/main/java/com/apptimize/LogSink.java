package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * An object's methods bound by name, called on the SDK worker, and the version of the object's state that the
 * app's other processes compare with theirs (see {@link ProcessMessageHub}).
 */
class LogSink {
    static final String TAG = LogSink.class.getSimpleName();

    private final Object owner;
    private final Map<String, List<Method>> methods;
    private final SessionData worker;
    private volatile long version;

    LogSink(Object owner, Map<String, List<Method>> methods, SessionData worker) {
        this.owner = owner;
        this.methods = methods;
        this.worker = worker;
    }

    void flush(long version) {
        this.version = version;
    }

    void update(long version) {
        this.version = version;
    }

    /** A bound method ran here at the given version. */
    void call(String name, long version, Object... args) {
        this.version = version;
    }

    long getPropertyId(String name, Object[] args) {
        return version;
    }

    LogSink getListener() {
        return this;
    }

    /** The state changed in another process: the owner reloads it. */
    void notifyChanged() {
        if (owner instanceof Cancelable) {
            worker.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((Cancelable) owner).start();
                }
            });
        }
    }

    /** Calls the bound method of that name whose parameters take the arguments, on the worker. */
    void write(String tag, Object info, final String name, final Object[] params) {
        worker.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                invoke(name, params);
            }
        });
    }

    private void invoke(String name, Object[] params) {
        final List<Method> bound = methods.get(name);
        if (bound == null) {
            return;
        }
        for (Method method : bound) {
            if (accepts(method.getParameterTypes(), params)) {
                try {
                    method.invoke(owner, params);
                } catch (IllegalAccessException e) {
                    AppLog.errorWithThrowable(TAG, name, e);
                } catch (InvocationTargetException e) {
                    AppLog.errorWithThrowable(TAG, name, e.getCause());
                }
                return;
            }
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !box(types[i]).isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (type == Long.TYPE) return Long.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Boolean.TYPE) return Boolean.class;
        return type;
    }
}
