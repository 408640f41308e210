/*
 * Turns an Android Drawable into a DrawableWrapper. It reads the state from the drawable as given,
 * unwraps it, and picks the wrapper by the inner drawable's type: bitmaps, solid colors and state
 * lists each get their own wrapper class.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

public class DrawableWrapperFactory
{
    static public DrawableWrapper wrapDrawable(Drawable drawable) throws UnsupportedDrawableException
    {
        // A null drawable gives an empty wrapper instead of an exception.
        if(drawable==null)
        {
            return new EmptyDrawableWrapper();
        }

        DrawableState state=DrawableState.of(drawable);

        Drawable inner=DrawableState.unwrap(drawable);

        if(inner instanceof BitmapDrawable)
        {
            return new BitmapDrawableComponent(state,(BitmapDrawable)inner);
        }

        if(inner instanceof ColorDrawable)
        {
            return new ColorComponent(state,((ColorDrawable)inner).getColor());
        }

        if(inner instanceof StateListDrawable)
        {
            return new StateListDrawableWrapper(state,(StateListDrawable)inner,new ArrayList<>());
        }

        // An inner drawable that is none of the three types above is rejected.
        throw new UnsupportedDrawableException(inner);
    }
}
