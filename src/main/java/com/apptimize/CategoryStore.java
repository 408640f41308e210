/*
 * Keeps the member sets of downloaded category resources, keyed by URL. Loaded content is parsed
 * as a JSON array of strings and put in a concurrent map; after a successful parse the current
 * listener, if one is set, is told the categories changed. Readers get a copy of that map, so a
 * later load does not change a map already handed out.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The categories targeting can test membership in: each is a downloaded resource (a JSON array of strings), named
 * by its URL. Resource experiments name the resources; the TrackedEventRunner preprocessor downloads them.
 */
class CategoryStore {
    static final String TAG = CategoryStore.class.getSimpleName();

    final HandlerRegistry registry = new HandlerRegistry();
    final Map<String, Set<String>> loadedResources = new ConcurrentHashMap<String, Set<String>>();
    final ExecutorService executor = SdkExecutors.background;
    final JSONUpdate jsonUpdate = new JSONUpdate();
    private final Set<String> resources = new HashSet<String>();
    private ConfigListener listener;

    /**
     * With no handler there is nothing to resolve the experiment's resources with, so the
     * experiment's key is reported in a ResolveException.
     */
    static Set<String> collectResources(ResourceExperiment experiment, ExperimentHandler handler) throws ResolveException {
        if (handler == null) {
            throw new ResolveException(experiment.getKey());
        }
        return handler.resolve(experiment);
    }

    synchronized void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    CallbackHandler getConfigProvider() {
        return new TrackedEventRunner(this);
    }

    synchronized void registerResources(Set<String> urls) {
        resources.addAll(urls);
    }

    void onLoaded(String url, byte[] content) {
        // If the content is not a JSON array of strings, the method logs and returns before
        // touching the map, so the URL's earlier set, if any, stays and the listener is not told.
        final Set<String> members = new HashSet<String>();
        try {
            final JSONArray array = new JSONArray(new String(content, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                members.add(array.getString(i));
            }
        } catch (JSONException e) {
            AppLog.warningWithThrowable(TAG, url, e);
            return;
        }
        loadedResources.put(url, members);
        // The listener is read under the lock but called outside it, so the callback does not run
        // while this store's monitor is held.
        final ConfigListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.onCategoriesChanged();
        }
    }

    Map<String, Set<String>> getCategories() {
        // A shallow copy: callers can iterate it while loads go on, but the member sets inside are
        // the same objects the store holds.
        return new HashMap<String, Set<String>>(loadedResources);
    }

    Map<String, Set<String>> getSnapshot() {
        return getCategories();
    }
}
