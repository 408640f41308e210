/*
 * Wraps an existing BitmapDrawable as a DrawableWrapper node. Visitors are sent to their bitmap
 * callback with the raw drawable. Drawable creation hands back that same stored instance instead
 * of building a new one. The node's name is a constant computed once when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDrawableComponent extends DrawableWrapper {
    private BitmapDrawable drawable;

    public BitmapDrawableComponent(DrawableState initializer, BitmapDrawable drawable) {
        super(initializer);
        this.drawable = drawable;
    }

    /**
     * Double dispatch: the visitor receives the underlying BitmapDrawable, not this wrapper.
     */
    @Override
    public void accept(Task visitor) {
        visitor.visitBitmap(drawable);
    }

    /**
     * The wrapper argument is ignored and every call returns the one stored drawable, so all
     * callers share the same instance.
     */
    @Override
    public Drawable createDrawable(DrawableWrapper wrapper) {
        return drawable;
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Built once at class load and interned; getName() returns this same string on every call.
     */
    private static final String NAME = decode("");

    // Decodes a string stored XOR-scrambled with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key depends only on the position, cycling every five characters: index 0 and
            // index 5 both use 37, and index 7 uses 7 % 5 = 2, so 94. Applying the same XOR twice
            // gives back the input.
            switch (index % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
