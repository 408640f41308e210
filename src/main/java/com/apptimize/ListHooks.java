/*
 * Registers the divider height of list views with the pipeline. The Integer value passes through
 * unchanged, is read and written through ListView's getDividerHeight and setDividerHeight, and is
 * bound on that setter with an int parameter.
 */
package com.apptimize;

import android.widget.ListView;

/**
 * The properties of list views: divider height.
 */
final class ListHooks {
    static final String DIVIDER_HEIGHT = "dividerHeight";

    private ListHooks() {
    }

    static void register(Pipeline pipeline) {
        pipeline.attach(ViewBinding.of(DIVIDER_HEIGHT, Integer.class, IdentityConverter.of(Integer.class),
                ReflectiveAccessor.create(ListView.class, int.class, DIVIDER_HEIGHT, "getDividerHeight", "setDividerHeight")))
                .bind(pipeline, "setDividerHeight", int.class);
    }
}
