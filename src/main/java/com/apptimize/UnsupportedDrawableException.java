package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable of a kind the drawable model cannot represent.
 */
public class UnsupportedDrawableException extends Exception {
    public UnsupportedDrawableException(Drawable drawable) {
        super(String.valueOf(drawable));
    }
}
