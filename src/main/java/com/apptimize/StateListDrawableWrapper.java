/*
 * Models a StateListDrawable along with wrapper models of its state drawables. A visitor is passed
 * on to the children, and building a drawable returns the held instance.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * Model of a state list drawable and the wrapped drawables of its states.
 */
public class StateListDrawableWrapper extends DrawableWrapper {
    private final StateListDrawable drawable;
    final List<DrawableWrapper> children;

    public StateListDrawableWrapper(DrawableState state, StateListDrawable drawable, List<DrawableWrapper> children) {
        super(state);
        this.drawable = drawable;
        this.children = children;
    }

    @Override
    public void accept(Task visitor) {
        // Visits the children in list order; Task has no visit method for the state list itself.
        for (DrawableWrapper child : children) {
            child.accept(visitor);
        }
    }

    @Override
    public Drawable createDrawable(DrawableWrapper wrapper) {
        // The argument is ignored, and the original drawable is returned unchanged.
        return drawable;
    }

    @Override
    public String getName() {
        return StateListDrawable.class.getSimpleName();
    }
}
