package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands the images the Downloader fetched to the ImageLoader.
 */
class DownloaderListener {
    final ImageLoader loader;

    DownloaderListener(ImageLoader loader, AccessMarker marker) {
        this.loader = loader;
    }

    void onLoaded(URI uri, Bitmap bitmap, int requestId) {
        loader.onBitmapLoaded(uri, bitmap, requestId);
    }
}
