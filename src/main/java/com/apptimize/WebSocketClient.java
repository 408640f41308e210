/*
 * Keeps one socket connection in a state machine guarded by this object's monitor. connect moves
 * to SUBSCRIBED and starts the executor config with socketCallback attached. markClosing then
 * moves to CONNECTING and opens the socket, and onOpen marks it CONNECTED and tells the listener.
 * Text or compressed binary frames are parsed as JSON and passed on only while CONNECTED, and send
 * compresses outgoing JSON. scheduleReconnect, reached from disconnect and deliverReconnect,
 * either finishes a requested disconnect or arms a timer for a ReconnectTask, and it always calls
 * listener.onClosed.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
    static final String logTag = WebSocketClient.class.getSimpleName();

    /**
     * Log message table indexed by fixed positions 0 to 19 in the methods below, filled once by
     * the static initializer; any new index must stay within the encoded array.
     */
    private static final String[] messages;

    static {
        // Obfuscated log messages, decoded once at class load
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    private final String url;
    private final ConnectionListener listener;
    private final SocketConnection socket;
    private final IdentityStore scheduler;
    private final TaskQueue connectionManager;

    /**
     * Builds the socket immediately from the parsed url, with an OwnerCallbackAdapter around this
     * client and an empty protocol list, and registers a ConditionalRefreshTask with the
     * scheduler. URI.create throws IllegalArgumentException for a malformed url.
     */
    public WebSocketClient(String url, WebSocketFactory socketBuilder, ConnectionListener listener,
            TaskQueue connectionManager) {
        this.url = url;
        this.listener = listener;
        this.connectionManager = connectionManager;

        this.scheduler = connectionManager.getScheduler();

        List protocols = Collections.emptyList();

        socket = socketBuilder.create(
                URI.create(url), new OwnerCallbackAdapter(this, null), protocols);

        reconnectCheck = connectionManager.getScheduler()
                .register(new ConditionalRefreshTask(this));
    }

    /**
     * If the web socket is actually connected
     */
    public synchronized boolean isConnected() {
        return state == SessionState.CONNECTED;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Only a fully disconnected client can start; any other state logs a warning and returns.
     */
    public synchronized void connect() {
        if (state != SessionState.DISCONNECTED) {
            AppLog.warningLocal(logTag, messages[2]);
            return;
        }

        // SUBSCRIBED is set before the executor config starts, so a repeated connect during
        // startup is rejected by the check above.
        state = SessionState.SUBSCRIBED;
        subscribeAndConnect();
    }

    public synchronized void disconnect() {
        final boolean testMode = SyncClient.unitTest;

        if (state == SessionState.DISCONNECTED) {
            // We're already disconnected
            return;
        }

        // Outside unit-test mode, CONNECTING is finished through scheduleReconnect and CONNECTED
        // closes the socket, and both return; remaining states fall through to the final block.
        if (state == SessionState.CONNECTING) {
            EventLog.disable();
            state = SessionState.DISCONNECTING;
            // With state now DISCONNECTING, scheduleReconnect sets DISCONNECTED, stops the
            // executor config and calls listener.onClosed instead of arming a timer.
            scheduleReconnect(messages[12]);

            if (!testMode) {
                return;
            }
        }

        if (state == SessionState.CONNECTED) {
            EventLog.disable();
            state = SessionState.DISCONNECTING;
            // State stays DISCONNECTING here; onOpen and onError treat that state as a shutdown in
            // progress.
            socket.close();

            if (!testMode) {
                return;
            }
        }

        // subscribed or waiting to reconnect: no socket to close, and no reconnect
        state = SessionState.DISCONNECTED;
        // Cancels the timer from an earlier scheduleReconnect, so a pending ReconnectTask does not
        // run.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        AppLog.debugLocal(logTag, messages[11]);
    }

    /**
     * Unlike disconnect, this ignores the current state and forces DISCONNECTED after closing the
     * socket.
     */
    public synchronized void reset() {
        EventLog.disable();
        socket.close();
        state = SessionState.DISCONNECTED;
    }

    public void send(JSONObject data) {
        synchronized (this) {
            // Only the state check holds the lock; compression and the socket write happen after
            // it is released, so a slow send does not block the synchronized methods.
            if (state != SessionState.CONNECTED) {
                AppLog.warningLocal(logTag, messages[14] + data.toString());
                return;
            }
        }

        EventLog.writeLine("", data);

        try {
            // The JSON text is compressed by CryptoUtils and sent as bytes; an IOException is
            // logged and the message is dropped.
            byte[] message = CryptoUtils.compress(data.toString());
            socket.send(message);
        }
        catch (IOException ex) {
            AppLog.errorLocalWithThrowable(logTag, messages[13], ex);
        }
    }

    /**
     * The callback is attached before start is called on the executor config.
     */
    final void subscribeAndConnect() {
        connectionManager.getExecutorConfig()
                .addCallback(socketCallback);

        connectionManager.getExecutorConfig()
                .start();
    }

    final void unsubscribe() {
        connectionManager.getExecutorConfig()
                .stop();
    }

    /**
     * Opens the socket and moves to CONNECTING. The expected entry state is RECONNECT_PENDING;
     * other states except DISCONNECTED are warned about but still proceed, and DISCONNECTED
     * returns without opening.
     */
    final synchronized void markClosing() {
        if (state != SessionState.RECONNECT_PENDING) {
            AppLog.warningLocal(logTag, messages[16] + state);
        }

        if (state == SessionState.DISCONNECTED) {
            AppLog.debugLocal(logTag, messages[15]);
            return;
        }

        state = SessionState.CONNECTING;
        socket.open();
    }

    final void onOpen() {
        synchronized (this) {
            // An open that arrives after a full disconnect is closed immediately; one during
            // DISCONNECTING is ignored.
            if (state == SessionState.DISCONNECTED) {
                socket.close();
                return;
            }

            if (state == SessionState.DISCONNECTING) {
                return;
            }

            if (state != SessionState.CONNECTING) {
                AppLog.warningLocal(logTag, messages[4] + state);
            }

            // Clearing reconnectScheduled lets the next failed attempt be logged again by onError
            // and maybeLogReconnectDelay.
            reconnectScheduled = false;
            state = SessionState.CONNECTED;
            EventLog.enable();
        }

        // Logging and listener.onConnected run after the lock is released.
        AppLog.debugForcedLocal(logTag, messages[3]);
        listener.onConnected();
    }

    /**
     * Frames arriving outside CONNECTED are debug-logged and dropped; malformed JSON is logged as
     * an error and not passed to the listener.
     */
    final void onTextMessage(String message) {
        synchronized (this) {
            if (state != SessionState.CONNECTED) {
                AppLog.debugLocal(logTag, messages[1] + message);
                return;
            }
        }

        try {
            JSONObject json = new JSONObject(message);
            EventLog.writeLine("", json);
            listener.onMessage(json);
        } catch (JSONException ex) {
            AppLog.errorLocalWithThrowable(logTag, messages[0], ex);
        }
    }

    private void onBinaryMessage(byte[] message) {
        synchronized (this) {
            if (state != SessionState.CONNECTED) {
                AppLog.debugLocal(logTag, messages[19]);
                return;
            }
        }

        try {
            // Binary frames are decompressed by CryptoUtils before parsing; a decompression
            // IOException is logged without its throwable, unlike a JSONException.
            JSONObject json = new JSONObject(CryptoUtils.decompress(message));
            EventLog.writeLine("", json);
            listener.onMessage(json);
        }
        catch (IOException ex) {
            AppLog.errorLocal(logTag, messages[18]);
        }
        catch (JSONException ex) {
            AppLog.errorLocalWithThrowable(logTag, messages[17], ex);
        }
    }

    private void scheduleReconnect(String msg) {
        try {
            synchronized (this) {
                // A requested disconnect ends here: DISCONNECTING or DISCONNECTED becomes
                // DISCONNECTED and the executor config is stopped, with no timer armed.
                if (state == SessionState.DISCONNECTED || state == SessionState.DISCONNECTING) {
                    state = SessionState.DISCONNECTED;
                    unsubscribe();
                    return;
                }

                maybeLogReconnectDelay();
                state = SessionState.RECONNECT_PENDING;

                // The earlier timer is cancelled first, so at most one ReconnectTask is pending.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }

                reconnectTimer = scheduler.newTimer();
                // Timer.schedule takes a delay in milliseconds, so the ReconnectTask runs 3
                // seconds later on a fresh timer from the scheduler.
                reconnectTimer.schedule(new ReconnectTask(this), 3000);
            }
        } finally {
            // In finally, so listener.onClosed is called on every path, including the early return
            // and any exception from unsubscribe.
            listener.onClosed();
        }
    }

    // Logs at most once per connection attempt while connecting
    private synchronized void maybeLogReconnectDelay() {
        if (state == SessionState.DISCONNECTING || state == SessionState.DISCONNECTED) {
            return;
        }else if (!reconnectScheduled || state != SessionState.CONNECTING) {
            reconnectScheduled = true;

            String msg = state == SessionState.CONNECTING ?
                    messages[8] :
                    messages[10];

            if (SyncClient.unitTest) {
                msg = messages[10];
            }

            AppLog.warningForcedLocal(logTag, msg + messages[9]);
        }
    }

    final DelayedTask reconnectCheck;

    /**
     * Current connection state; within this class it is read and written only inside synchronized
     * methods or blocks.
     */
    SessionState state = SessionState.DISCONNECTED;

    /**
     * Holds the pending ReconnectTask; null until the first scheduleReconnect arms one.
     */
    Timer reconnectTimer = null;
    /**
     * Set once a connection failure has been logged for the current attempt; cleared by onOpen.
     */
    private boolean reconnectScheduled = false;

    private final SocketCallback socketCallback = new SessionTimerCallback(this);

    /**
     * While shutting down, errors go only to the debug log; during CONNECTING, only the first
     * error per attempt is warned about, without the exception; other states log the full
     * throwable as an error.
     */
    private synchronized void onError(Exception ex) {
        if (state == SessionState.DISCONNECTING || state == SessionState.DISCONNECTED) {
            AppLog.debugLocalWithThrowable(logTag, messages[5], ex);
            return;
        }

        if (state == SessionState.CONNECTING) {
            if (reconnectScheduled) {
                return;
            }

            reconnectScheduled = true;
            AppLog.warningForcedLocal(logTag, messages[6]);
            return;
        }

        AppLog.errorForcedLocalWithThrowable(logTag, messages[7], ex);
    }

    // Entry points for the socket callback adapter
    static void deliverBinaryMessage(WebSocketClient client, byte[] message) {
        client.onBinaryMessage(message);
    }

    static void deliverReconnect(WebSocketClient client, String reason) {
        client.scheduleReconnect(reason);
    }

    static void deliverError(WebSocketClient client, Exception error) {
        client.onError(error);
    }

    /**
     * Same position-modulo-5 XOR scheme as TaskQueue.decode, but with a different key at every
     * position.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }
}
