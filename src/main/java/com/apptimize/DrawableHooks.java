/*
 * Registers the background and foreground drawable properties with the pipeline. Each binding
 * pairs the drawable parser and a loader-backed source parser with an ImageCallback. That callback
 * reads and writes the view through a reflective getter and setter, and bind then ties the binding
 * to the view's setter by name.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The drawable properties of views: background and foreground, whose images the ImageLoader loads.
 */
final class DrawableHooks {
    /**
     * These names label the bindings and are also given to the reflective accessors.
     */
    static final String BACKGROUND = "background";
    static final String FOREGROUND = "foreground";

    private DrawableHooks() {
    }

    static void register(Pipeline pipeline, Resources resources, ImageLoader loader) {
        pipeline.attach(ViewBinding.of(BACKGROUND, ParserFactory.DRAWABLE, ParserFactory.forSource(loader),
                new ImageCallback<View>(loader, ReflectiveAccessor.create(View.class, Drawable.class, BACKGROUND, "getBackground", "setBackground"))))
                .bind(pipeline, "setBackground", Drawable.class);
        pipeline.attach(ViewBinding.of(FOREGROUND, ParserFactory.DRAWABLE, ParserFactory.forSource(loader),
                new ImageCallback<View>(loader, ReflectiveAccessor.create(View.class, Drawable.class, FOREGROUND, "getForeground", "setForeground"))))
                .bind(pipeline, "setForeground", Drawable.class);
    }
}
