package com.apptimize;

// Stand-in for the SDK's outside servers, which cannot be had here: the metadata download host, the upload
// hosts (results/events, GUIDs), the URL/resource hosts, the image host, and the live-session websocket
// gateway. One local server on 127.0.0.1 (free ports): HTTP through the JDK's HttpServer, the websocket
// through Java-WebSocket's WebSocketServer. It serves only what a test put in, and keeps every request and
// frame it gets so a run can read them back.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class StubServer {

    /** One HTTP request as received (a gzip'd body is kept decompressed). */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " (" + body.length + " bytes)";
        }
    }

    private static final class Resource {
        final byte[] body;
        final String contentType;

        Resource(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final HttpServer http;
    private final Gateway ws;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Resource> resources = new HashMap<>();
    private final List<String> wsFrames = new ArrayList<>();
    private final List<String> wsHandshakes = new ArrayList<>();
    private volatile WebSocket peer;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        ws = new Gateway();
    }

    /** Starts both listeners on free ports of 127.0.0.1. */
    public static StubServer start() throws IOException, InterruptedException {
        StubServer server = new StubServer();
        server.http.start();
        server.ws.start();
        if (!server.ws.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("websocket listener did not start");
        }
        return server;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    /** Base of the HTTP side, e.g. http://127.0.0.1:41234 */
    public String httpUrl() {
        return "http://" + httpHost();
    }

    /** host:port of the HTTP side. */
    public String httpHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The live-session gateway URL, e.g. ws://127.0.0.1:41235/ */
    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getPort() + "/";
    }

    // ---- HTTP side

    /** Content served for any request to this path (metadata, URL attributes, resources, images, upload answers). */
    public synchronized void putResource(String path, byte[] body, String contentType) {
        resources.put(path, new Resource(body, contentType));
    }

    public void putImage(String path, byte[] imageBytes) {
        putResource(path, imageBytes, path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "image/png");
    }

    /** Every HTTP request received, in order. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests that carried a body (uploads of results, events, GUIDs). */
    public synchronized List<Request> uploads() {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.body.length > 0) {
                out.add(r);
            }
        }
        return out;
    }

    /** Waits until at least count requests have come in; returns all of them. */
    public synchronized List<Request> awaitRequests(int count, long timeoutMs) throws InterruptedException {
        waitFor(requests, count, timeoutMs);
        return requests();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = unzipIfGzip(readAll(ex.getRequestBody()));
        String path = ex.getRequestURI().getPath();
        Resource resource;
        synchronized (this) {
            requests.add(new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    new HashMap<>(ex.getRequestHeaders()), body));
            notifyAll();
            resource = resources.get(path);
        }
        try {
            if (resource != null) {
                ex.getResponseHeaders().add("Content-Type", resource.contentType);
                respond(ex, 200, resource.body);
            } else if (body.length > 0 || !"GET".equals(ex.getRequestMethod())) {
                respond(ex, 200, new byte[0]);
            } else {
                respond(ex, 404, new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static void respond(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    // ---- websocket side

    /** Waits until the SDK's live session has connected. */
    public boolean awaitWsOpen(long timeoutMs) throws InterruptedException {
        return ws.opened.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Request line target of each websocket handshake (path and query), in order. */
    public synchronized List<String> wsHandshakes() {
        return new ArrayList<>(wsHandshakes);
    }

    /** Frames the SDK sent: binary ones gunzip'd to their JSON text, text ones as they came. */
    public synchronized List<String> wsFrames() {
        return new ArrayList<>(wsFrames);
    }

    /** Sends a JSON message to the connected SDK as a text frame. */
    public void wsSendText(String json) {
        peer.send(json);
    }

    /** Sends a JSON message to the connected SDK as a gzip'd binary frame. */
    public void wsSendBinary(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        peer.send(bytes.toByteArray());
    }

    private final class Gateway extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile CountDownLatch opened = new CountDownLatch(1);

        Gateway() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (StubServer.this) {
                wsHandshakes.add(handshake.getResourceDescriptor());
            }
            peer = conn;
            opened.countDown();
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (conn == peer) {
                opened = new CountDownLatch(1);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            addFrame(message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            byte[] data = new byte[message.remaining()];
            message.get(data);
            try {
                addFrame(new String(unzipIfGzip(data), StandardCharsets.UTF_8));
            } catch (IOException e) {
                addFrame("!undecodable frame: " + e);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                ex.printStackTrace();
            }
        }
    }

    private void addFrame(String frame) {
        synchronized (this) {
            wsFrames.add(frame);
            notifyAll();
        }
    }

    // ---- helpers

    private void waitFor(List<?> list, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (list.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    private static byte[] unzipIfGzip(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
