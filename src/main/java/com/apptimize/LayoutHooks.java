/*
 * Registers the minimum width and height of views with the pipeline. Each binding pairs a property
 * name with an Integer value that passes through unconverted, and with an accessor that calls the
 * view's getter and setter; the binding is then bound on the setter that takes an int.
 */
package com.apptimize;

import android.view.View;

/**
 * The layout properties of views: minimum width and height.
 */
final class LayoutHooks {
    static final String MIN_WIDTH = "minimumWidth";
    static final String MIN_HEIGHT = "minimumHeight";

    private LayoutHooks() {
    }

    static void register(Pipeline pipeline) {
        // The accessor is built from View's getter and setter names, and bind is given the same
        // setter name again with its int parameter type.
        pipeline.attach(ViewBinding.of(MIN_WIDTH, Integer.class, IdentityConverter.of(Integer.class),
                ReflectiveAccessor.create(View.class, int.class, MIN_WIDTH, "getMinimumWidth", "setMinimumWidth")))
                .bind(pipeline, "setMinimumWidth", int.class);
        pipeline.attach(ViewBinding.of(MIN_HEIGHT, Integer.class, IdentityConverter.of(Integer.class),
                ReflectiveAccessor.create(View.class, int.class, MIN_HEIGHT, "getMinimumHeight", "setMinimumHeight")))
                .bind(pipeline, "setMinimumHeight", int.class);
    }
}
