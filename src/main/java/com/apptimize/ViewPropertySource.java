package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * Looks up a property of a view for selector matching: its original value where a change
 * overrode it, else its current value.
 */
class ViewPropertySource implements Lookup {
    private final Pipeline pipeline;
    private final View view;
    private final Map<ViewBinding<?, ?, ?>, Object> overrides;

    ViewPropertySource(Pipeline pipeline, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.pipeline = pipeline;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object getValue(String key) {
        ViewBinding<?, ?, ?> binding = pipeline.getBinding(view, key);
        if (binding == null) {
            return null;
        }
        if (overrides.containsKey(binding)) {
            return overrides.get(binding);
        }
        try {
            return binding.getValue(view);
        } catch (Exception e) {
            AppLog.warningWithThrowable(Pipeline.TAG, key, e);
            return null;
        }
    }
}
