package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Finds the URI of a drawable in the ImageLoader's caches; a drawable that was not loaded
 * from a URI (the app's own image) is kept in the caches under a memory URI so that it can be set again.
 */
class TaskFactory implements Task {
    final ImageLoader loader;
    URI uri;

    TaskFactory(ImageLoader loader, AccessMarker marker) {
        this.loader = loader;
    }

    @Override
    public void visitBitmap(BitmapDrawable drawable) {
        visit(drawable);
    }

    void visit(Drawable drawable) {
        synchronized (loader) {
            uri = loader.drawableUris.get(drawable);
            if (uri == null) {
                uri = URI.create("memory:" + System.identityHashCode(drawable));
                loader.drawableCache.put(uri, drawable);
                loader.drawableUris.put(drawable, uri);
            }
        }
    }
}
