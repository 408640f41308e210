/*
 * Opens a Java-WebSocket client connection to a fixed URI and passes its events to an
 * UploadListener: open, text message, binary message, close and error each map to one listener
 * method. Each open() builds a new client and replaces the field. close() and send() act on
 * whichever client was built last, which is read under the object's lock.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * One websocket to a URI; the protocol is done by Java-WebSocket. Each {@link #open()} starts a new
 * connection, its events go to the {@link UploadListener}.
 */
class SocketConnection {
    private final URI uri;
    private final UploadListener listener;
    private final List protocols;
    private org.java_websocket.client.WebSocketClient socket;

    SocketConnection(URI uri, UploadListener listener, List protocols) {
        this.uri = uri;
        this.listener = listener;
        this.protocols = protocols;
    }

    synchronized void open() {
        // Each configured protocol becomes a subprotocol offer through its string form, so any
        // element type is accepted.
        List<IProtocol> offered = new ArrayList<IProtocol>();
        for (Object protocol : protocols) {
            offered.add(new Protocol(String.valueOf(protocol)));
        }
        // An empty list still gives the draft one protocol entry, a Protocol with an empty name.
        if (offered.isEmpty()) {
            offered.add(new Protocol(""));
        }
        // No extensions are offered; the draft carries only the protocol list built above.
        socket = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(Collections.<IExtension>emptyList(), offered)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onFinished();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies the bytes from the buffer's position to its limit; for example, a 10-byte
                // buffer at position 2 gives an 8-byte array.
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                listener.onData(payload);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A close started by either side is reported through onError, with the close code
                // and reason.
                listener.onError(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onFailure(ex);
            }
        };
        // connect() returns before the handshake ends; success arrives later through onOpen.
        socket.connect();
    }

    synchronized void close() {
        if (socket != null) {
            socket.close();
        }
    }

    void send(byte[] data) throws IOException {
        org.java_websocket.client.WebSocketClient current;
        synchronized (this) {
            // Only the read of the field is locked, and the send runs outside the lock.
            current = socket;
        }
        // Before any open(), send fails with an IOException carrying the URI.
        if (current == null) {
            throw new IOException(uri.toString());
        }
        try {
            current.send(data);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }
}
