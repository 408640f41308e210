/*
 * Models the absence of a drawable: it has no state, visits nothing, creates null and has an empty
 * name. Every instance equals every other, with hash 0.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Model of "no drawable".
 */
public class EmptyDrawableWrapper extends DrawableWrapper {
    public EmptyDrawableWrapper() {
        // With a null state, toDrawable returns createDrawable's null without applying anything.
        super(null);
    }

    @Override
    public void accept(Task visitor) {
    }

    @Override
    public Drawable createDrawable(DrawableWrapper wrapper) {
        return null;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmptyDrawableWrapper;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
