/*
 * Registers the Toolbar title and subtitle with a Pipeline. For each, it attaches a ViewBinding
 * that uses an identity converter and reads and writes the CharSequence through the named getter
 * and setter by reflection. It then binds that binding in the pipeline to the setter's name with a
 * CharSequence parameter.
 */
package com.apptimize;

import android.widget.Toolbar;

/**
 * The properties of toolbars (the app bar with the menu): title and subtitle.
 */
final class MenuHooks {
    static final String TITLE = "title";
    static final String SUBTITLE = "subtitle";

    private MenuHooks() {
    }

    static void register(Pipeline pipeline) {
        pipeline.attach(ViewBinding.of(TITLE, CharSequence.class, IdentityConverter.of(CharSequence.class),
                ReflectiveAccessor.create(Toolbar.class, CharSequence.class, TITLE, "getTitle", "setTitle")))
                .bind(pipeline, "setTitle", CharSequence.class);
        pipeline.attach(ViewBinding.of(SUBTITLE, CharSequence.class, IdentityConverter.of(CharSequence.class),
                ReflectiveAccessor.create(Toolbar.class, CharSequence.class, SUBTITLE, "getSubtitle", "setSubtitle")))
                .bind(pipeline, "setSubtitle", CharSequence.class);
    }
}
