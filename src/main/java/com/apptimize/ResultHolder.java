/*
 * Gathers image URIs without duplicates, in the order first added, under the instance lock so that
 * adds, clears and reads from different threads don't interleave.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the image URIs found while the image changes are parsed.
 */
class ResultHolder {
    final ImageLoader loader;
    private final List<URI> uris = new ArrayList<URI>();

    ResultHolder(ImageLoader loader, AccessMarker marker) {
        this.loader = loader;
    }

    synchronized void add(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    synchronized void clear() {
        uris.clear();
    }

    synchronized List<URI> getUris() {
        // Returns a copy, so callers can iterate while adds continue.
        return new ArrayList<URI>(uris);
    }
}
