/*
 * Adapts a property accessor that works on Android drawables into one that works on
 * DrawableWrapper. Writes unwrap the model into a drawable, reads wrap the current drawable, and
 * the value class and setter are those of the inner accessor.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

/**
 * Reads and writes a drawable property through the drawable model (DrawableWrapper).
 */
class ImageCallback<V> implements PropertyAccessor<DrawableWrapper, V> {
    final ImageLoader loader;
    private final PropertyAccessor<Drawable, V> accessor;

    ImageCallback(ImageLoader loader, PropertyAccessor<Drawable, V> accessor) {
        this.loader = loader;
        this.accessor = accessor;
    }

    @Override
    public Class<V> getValueClass() {
        return accessor.getValueClass();
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        return accessor.getSetter();
    }

    @Override
    public void setValue(V obj, DrawableWrapper val) {
        // A null model is passed through to the inner accessor as a null drawable.
        accessor.setValue(obj, val == null ? null : val.toDrawable());
    }

    @Override
    public DrawableWrapper getValue(V obj) {
        try {
            // A drawable kind that the wrapper factory does not support is logged and read as
            // null, so callers get no value instead of an exception.
            return DrawableWrapperFactory.wrapDrawable(accessor.getValue(obj));
        } catch (UnsupportedDrawableException e) {
            AppLog.warningWithThrowable(ImageLoader.logTag, obj.getClass().getName(), e);
            return null;
        }
    }
}
