package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

/**
 * Visits the parts of a drawable model.
 */
public interface Task {
    void visitBitmap(BitmapDrawable drawable);
}
