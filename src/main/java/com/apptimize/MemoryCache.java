/*
 * Keeps image bytes by URI in an access-ordered LinkedHashMap, so each get or put moves that entry
 * to the end. put, get and remove lock the instance, and trim takes the same lock and evicts from
 * the least recently used front.
 */
package com.apptimize;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bytes of recently fetched images, least recently used first, up to a total size.
 */
class MemoryCache {
    static final int MAX_BYTES = 4 * 1024 * 1024;

    final ImageLoader loader;
    private final LinkedHashMap<URI, byte[]> entries = new LinkedHashMap<URI, byte[]>(16, 0.75f, true);

    MemoryCache(ImageLoader loader, AccessMarker marker) {
        this.loader = loader;
    }

    synchronized void put(URI uri, byte[] data) {
        entries.put(uri, data);
    }

    synchronized byte[] get(URI uri) {
        return entries.get(uri);
    }

    synchronized void remove(URI uri) {
        entries.remove(uri);
    }

    /**
     * Sums every entry's length, then drops entries from the front until the total is at most
     * MAX_BYTES. For example, entries of 3 MB then 2 MB total 5 MB; the 3 MB one goes, leaving 2
     * MB. put does not trim by itself.
     */
    static void trim(MemoryCache cache) {
        synchronized (cache) {
            long total = 0;
            for (byte[] data : cache.entries.values()) {
                total += data.length;
            }
            Iterator<Map.Entry<URI, byte[]>> it = cache.entries.entrySet().iterator();
            while (total > MAX_BYTES && it.hasNext()) {
                total -= it.next().getValue().length;
                it.remove();
            }
        }
    }
}
