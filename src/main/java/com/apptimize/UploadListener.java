/*
 * Callbacks a socket connection reports: finish, text messages, binary payloads, error codes with
 * descriptions, and exceptions.
 */
package com.apptimize;

/**
 * Events of a {@link SocketConnection}.
 */
interface UploadListener {
    void onFinished();

    void onMessage(String message);

    void onData(byte[] payload);

    void onError(int error, String description);

    void onFailure(Exception e);
}
