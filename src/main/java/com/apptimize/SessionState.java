package com.apptimize;

/**
 * Connection states of the live-session {@link WebSocketClient}.
 */
enum SessionState {
    DISCONNECTED,
    SUBSCRIBED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    RECONNECT_PENDING
}
