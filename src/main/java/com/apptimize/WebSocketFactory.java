package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Makes the {@link SocketConnection} a {@link WebSocketClient} talks through.
 */
public class WebSocketFactory {
    public SocketConnection create(URI uri, UploadListener listener, List protocols) {
        return new SocketConnection(uri, listener, protocols);
    }
}
