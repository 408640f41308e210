/*
 * Registers TextView's text and hint on the pipeline. Each one is a CharSequence property that is
 * read and written by reflection through its getter and setter, and then the setter that takes a
 * CharSequence is bound to the pipeline.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * The text properties of text views: text and hint.
 */
final class TextHooks {
    static final String TEXT = "text";
    static final String HINT = "hint";

    private TextHooks() {
    }

    static void register(Pipeline pipeline) {
        // The identity converter passes the values through without changing them.
        pipeline.attach(ViewBinding.of(TEXT, CharSequence.class, IdentityConverter.of(CharSequence.class),
                ReflectiveAccessor.create(TextView.class, CharSequence.class, TEXT, "getText", "setText")))
                .bind(pipeline, "setText", CharSequence.class);
        pipeline.attach(ViewBinding.of(HINT, CharSequence.class, IdentityConverter.of(CharSequence.class),
                ReflectiveAccessor.create(TextView.class, CharSequence.class, HINT, "getHint", "setHint")))
                .bind(pipeline, "setHint", CharSequence.class);
    }
}
