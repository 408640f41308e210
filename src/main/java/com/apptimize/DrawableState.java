/*
 * Captures a drawable's alpha, stores and reads it under the "alpha" JSON key, and reapplies it to
 * a new drawable. unwrap peels wrapper layers down to the innermost drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state a drawable carries besides its content (its alpha).
 */
public class DrawableState {
    static final String ALPHA = "alpha";
    final int alpha;

    DrawableState(int alpha) {
        this.alpha = alpha;
    }

    public static DrawableState of(Drawable drawable) {
        return new DrawableState(drawable.getAlpha());
    }

    public static Drawable unwrap(Drawable drawable) {
        // This is the platform android.graphics.drawable.DrawableWrapper, not this package's class
        // of the same name. A wrapper with no inner drawable stops the loop and is itself
        // returned.
        while (drawable instanceof android.graphics.drawable.DrawableWrapper
                && ((android.graphics.drawable.DrawableWrapper) drawable).getDrawable() != null) {
            drawable = ((android.graphics.drawable.DrawableWrapper) drawable).getDrawable();
        }
        return drawable;
    }

    public static DrawableState fromJson(JSONObject json) throws JSONException {
        // A missing key gives 255, fully opaque.
        return new DrawableState(json.has(ALPHA) ? json.getInt(ALPHA) : 255);
    }

    void writeJson(JSONObject json) throws JSONException {
        json.put(ALPHA, alpha);
    }

    Drawable apply(Drawable drawable) {
        // Null passes through, and setAlpha is called only when the value differs.
        if (drawable != null && drawable.getAlpha() != alpha) {
            drawable.setAlpha(alpha);
        }
        return drawable;
    }
}
