/*
 * Registers the text and hint colours of TextView with the pipeline, each read and written as an
 * int colour through reflective getters and setters and converted to and from JSON by one shared
 * colour converter.
 */
package com.apptimize;

import android.graphics.Color;
import android.widget.TextView;

/**
 * The colour properties of text views: text colour and hint colour, as RGB(A) fractions in JSON.
 */
final class ColorHooks {
    static final String TEXT_COLOR = "textColor";
    static final String HINT_COLOR = "hintTextColor";

    private ColorHooks() {
    }

    /**
     * Colours are built from red, green and blue only, so a deserialized colour is fully opaque,
     * while toRgb also reports alpha as a fourth element; for example 0x80FF0000 becomes {255, 0,
     * 0, 128}.
     */
    static final JsonColorConverter<Integer> COLORS = new JsonColorConverter<Integer>() {
        @Override
        protected Integer fromRgb(int red, int green, int blue) {
            return Color.rgb(red, green, blue);
        }

        @Override
        protected int[] toRgb(Integer color) {
            return new int[] {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
        }

        @Override
        public Class<Integer> deserializedClass() {
            return Integer.class;
        }
    };

    static void register(Pipeline pipeline) {
        pipeline.attach(ViewBinding.of(TEXT_COLOR, Integer.class, COLORS,
                ReflectiveAccessor.create(TextView.class, int.class, TEXT_COLOR, "getCurrentTextColor", "setTextColor")))
                .bind(pipeline, "setTextColor", int.class);
        pipeline.attach(ViewBinding.of(HINT_COLOR, Integer.class, COLORS,
                ReflectiveAccessor.create(TextView.class, int.class, HINT_COLOR, "getCurrentHintTextColor", "setHintTextColor")))
                .bind(pipeline, "setHintTextColor", int.class);
    }
}
