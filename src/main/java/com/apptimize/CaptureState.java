/*
 * Mutable holder for one capture, tied to its owning recorder. Scale starts at 1.0 and dirty
 * starts false.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CaptureState
{
    public static boolean debug;
    public Rect bounds;
    public boolean dirty;
    final HierarchyRecorder owner;
    public ByteArrayOutputStream output;
    public double scale;

    public CaptureState(HierarchyRecorder owner)
    {
        this.owner = owner;
        dirty = false;
        scale = 1.0D;
    }

}
