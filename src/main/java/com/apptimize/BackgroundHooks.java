package com.apptimize;

/**
 * The other view methods that write the background (colour, resource), bound to the background property.
 */
final class BackgroundHooks {
    private BackgroundHooks() {
    }

    static void register(Pipeline pipeline) {
        ViewBinding<?, ?, ?> background = pipeline.get(DrawableHooks.BACKGROUND);
        if (background != null) {
            background.bind(pipeline, "setBackgroundColor", int.class);
            background.bind(pipeline, "setBackgroundResource", int.class);
        }
    }
}
