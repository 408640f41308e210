package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's class loader, as ActivityMonitor found it when the method hooks can run, with the binding callbacks
 * handed to the hooked view code.
 */
class ClassLoaderHolder {
    final ClassLoader classLoader;
    final List<BindingCallback> callbacks = new CopyOnWriteArrayList<BindingCallback>();

    ClassLoaderHolder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void dispatch(BindingCallback callback) {
        callbacks.add(callback);
    }
}
