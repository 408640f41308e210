/*
 * createNode makes a ViewNode for a view, records it in a weak map keyed by that view and resumes
 * it. Later, onCall finds the node of the view whose hooked method ran and the binding the
 * pipeline registered for that method; when both exist, it binds the method on the node and tells
 * every listener. The pipeline, monitor and view updater are exposed through the getters.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the nodes of the tracked view trees and hands them what they need; as the listener of the
 * hooked view methods it tells the node of the written view which property the app wrote.
 */
class LoaderContext extends MethodListener {
    public static boolean visitAll = false;

    private final Pipeline pipeline;
    private final NetworkMonitor monitor;
    private final ViewUpdater viewUpdater;
    /**
     * Weak keys let a view and its node be collected once the app drops the view. Every access
     * locks the map, because WeakHashMap is not synchronized.
     */
    private final Map<View, LifecycleCallbacks> nodes = new WeakHashMap<View, LifecycleCallbacks>();
    /**
     * Copy-on-write lets onCall iterate over the listeners while others are added, without a lock.
     */
    private final List<LoaderListener> listeners = new CopyOnWriteArrayList<LoaderListener>();

    LoaderContext(ClassLoader loader, Pipeline pipeline, NetworkMonitor monitor, TrackerHandler handler, TaskQueue sdkContext) {
        this.pipeline = pipeline;
        this.monitor = monitor;
        this.viewUpdater = new ViewUpdater(monitor);
    }

    Pipeline getAttributeReader() {
        return pipeline;
    }

    Pipeline getHooks() {
        return pipeline;
    }

    NetworkMonitor getScheduler() {
        return monitor;
    }

    ViewUpdater getViewUpdater() {
        return viewUpdater;
    }

    LoaderContext getEventSource() {
        return this;
    }

    void addListener(LoaderListener listener) {
        listeners.add(listener);
    }

    boolean shouldTrack(View view) {
        return view != null;
    }

    LifecycleCallbacks createNode(View view, ComponentNode parent, Integer index) {
        LifecycleCallbacks node = new ViewNode(view, parent, index, this);
        synchronized (nodes) {
            // The node is recorded before onResume, so a hooked write made while it builds itself
            // already finds it.
            nodes.put(view, node);
        }
        // computes the node's changes and builds its children
        node.onResume();
        return node;
    }

    LifecycleCallbacks createController(View view, ViewBinder binder, Integer index) {
        // The binder serves as the node's parent.
        return createNode(view, binder, index);
    }

    @Override
    public void onCall(Method target, Object thisVal, Object[] args, Object behavior) {
        LifecycleCallbacks node;
        synchronized (nodes) {
            // For a static method thisVal is null, and no node is found.
            node = nodes.get(thisVal);
        }
        ViewBinding<?, ?, ?> binding = pipeline.getHook(target);
        // Calls on views that have no node, or on methods that have no registered binding, are
        // ignored.
        if (node != null && binding != null) {
            node.bindMethod(binding, target);
            for (LoaderListener listener : listeners) {
                // thisVal is a View here, since only views are keys of the node map.
                listener.onViewChanged((View) thisVal);
            }
        }
    }
}
