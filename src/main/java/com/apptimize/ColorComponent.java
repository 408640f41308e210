/*
 * Represents a solid-color drawable node that holds a packed int color. Each createDrawable call
 * builds a fresh ColorDrawable from that color. Visitors get no callback for this node type. The
 * name is a class-level constant computed at load time.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorComponent extends DrawableWrapper {
    private int color;

    public ColorComponent(DrawableState initializer, int color) {
        super(initializer);
        this.color = color;
    }

    /**
     * Visitors get no callback for color nodes, unlike bitmap nodes, which pass their drawable to
     * visitBitmap.
     */
    @Override
    public void accept(Task visitor) {
    }

    /**
     * A new ColorDrawable is created on every call, so callers never share an instance; the
     * wrapper argument is unused.
     */
    @Override
    public Drawable createDrawable(DrawableWrapper wrapper) {
        return new ColorDrawable(color);
    }

    public int getColor() {
        return color;
    }

    @Override
    public String getName() {
        return NAME;
    }

    private static final String NAME = decode("");

    // Decodes a string stored XOR-scrambled with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles by index % 5: index 3 uses 61, and index 8 also uses 61 because 8 % 5
            // = 3.
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
