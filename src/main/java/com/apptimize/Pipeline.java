package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registry of the editable view properties (ViewBindings) and of the view methods that write them.
 */
class Pipeline {
    static final String TAG = Pipeline.class.getSimpleName();

    private final List<ViewBinding<?, ?, ?>> bindings = new CopyOnWriteArrayList<ViewBinding<?, ?, ?>>();
    private final Map<Method, ViewBinding<?, ?, ?>> hooks = new HashMap<Method, ViewBinding<?, ?, ?>>();
    private LoaderContext context;
    private boolean installed = false;

    void add(LoaderContext context) {
        this.context = context;
    }

    void add(ViewBinding<?, ?, ?> binding) {
        bindings.add(binding);
    }

    <S, T, V> ViewBinding<S, T, V> attach(ViewBinding<S, T, V> binding) {
        add(binding);
        return binding;
    }

    synchronized void addHook(ViewBinding<?, ?, ?> binding, Method method) {
        hooks.put(method, binding);
        installed = false;
    }

    synchronized ViewBinding<?, ?, ?> getHook(Method method) {
        return hooks.get(method);
    }

    // Hooks the view methods that write the properties, so that an app's write re-applies a change.
    synchronized void install() {
        if (installed || context == null || !SdkController.canRun()) {
            return;
        }
        for (Method method : hooks.keySet()) {
            SdkController.addListenerIfAbsent(method, context);
        }
        installed = true;
    }

    // The properties the view has, with their current values.
    JSONArray readAttributes(View view) {
        JSONArray attributes = new JSONArray();
        for (ViewBinding<?, ?, ?> binding : bindings) {
            if (binding.appliesTo(view)) {
                try {
                    JSONObject attribute = new JSONObject();
                    attribute.put(ViewNode.STRINGS[13], binding.getName());
                    Object value = binding.getValue(view);
                    attribute.put(ViewNode.STRINGS[12], value == null ? JSONObject.NULL : value);
                    attributes.put(attribute);
                } catch (Exception e) {
                    AppLog.warningWithThrowable(TAG, binding.getName(), e);
                }
            }
        }
        return attributes;
    }

    // The registered property of that name (for any kind of view), or null.
    ViewBinding<?, ?, ?> get(String name) {
        for (ViewBinding<?, ?, ?> binding : bindings) {
            if (binding.getName().equals(name)) {
                return binding;
            }
        }
        return null;
    }

    ViewBinding<?, ?, ?> getBinding(View view, String name) {
        return createBinding(view, name);
    }

    // The property of that name the view has, or null.
    ViewBinding<?, ?, ?> createBinding(View view, String name) {
        for (ViewBinding<?, ?, ?> binding : bindings) {
            if (binding.getName().equals(name) && binding.appliesTo(view)) {
                return binding;
            }
        }
        return null;
    }
}
