package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editable model of a drawable: its kind, content and state.
 */
public abstract class DrawableWrapper {
    static final String TYPE = "type";
    private DrawableState state;

    public DrawableWrapper(DrawableState state) {
        this.state = state;
    }

    public abstract void accept(Task visitor);

    public abstract Drawable createDrawable(DrawableWrapper wrapper);

    public abstract String getName();

    public void setState(DrawableState state) {
        this.state = state;
    }

    public void writeJson(JSONObject json) throws JSONException {
        json.put(TYPE, getName());
        if (state != null) {
            state.writeJson(json);
        }
    }

    // The drawable to set on a view: the content with the stored state applied.
    public Drawable toDrawable() {
        Drawable drawable = createDrawable(this);
        return state == null ? drawable : state.apply(drawable);
    }
}
