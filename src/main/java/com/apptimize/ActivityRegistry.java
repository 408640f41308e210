package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the started activities and the foreground state, and tells its ForegroundListeners when the app
 * comes to the front and when it goes to the background (one background per front).
 */
class ActivityRegistry implements ListenerSource {
    final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    private boolean foreground = false;
    private boolean started = false;
    private Activity current;

    @Override
    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    synchronized void trackActivity(Activity activity) {
        activities.add(activity);
        current = activity;
    }

    synchronized void untrackActivity(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }

    synchronized boolean isForeground() {
        return foreground;
    }

    // Coming to the front with a tracked activity: the first time onForeground, after each background onResume.
    static void notifyChanged(ActivityRegistry registry, Activity activity) {
        boolean first;
        synchronized (registry) {
            if (registry.foreground || registry.current == null) {
                return;
            }
            registry.foreground = true;
            first = !registry.started;
            registry.started = true;
        }
        for (ForegroundListener listener : registry.listeners) {
            if (first) {
                listener.onForeground(activity);
            } else {
                listener.onResume(activity);
            }
        }
    }

    static void setForeground(ActivityRegistry registry, boolean foreground) {
        synchronized (registry) {
            if (registry.foreground == foreground) {
                return;
            }
            registry.foreground = foreground;
        }
        if (!foreground) {
            for (ForegroundListener listener : registry.listeners) {
                listener.onBackground();
            }
        }
    }
}
