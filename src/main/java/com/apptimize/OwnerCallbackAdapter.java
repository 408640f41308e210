/*
 * Turns upload-listener callbacks into calls on the owning WebSocketClient: finishing opens it,
 * text and binary payloads are delivered, an error triggers a reconnect with its description, and
 * a failure reports the exception and then disconnects.
 */
package com.apptimize;

class OwnerCallbackAdapter implements UploadListener {

    final WebSocketClient owner;

    private OwnerCallbackAdapter(WebSocketClient owner) {
        this.owner = owner;
    }

    /**
     * The second argument is ignored; this only delegates to the private constructor.
     */
    OwnerCallbackAdapter(WebSocketClient owner, Object unused) {
        this(owner);
    }

    @Override
    public void onFinished() { owner.onOpen(); }

    @Override
    public void onMessage(String message) { owner.onTextMessage(message); }

    @Override
    public void onData(byte[] payload) { WebSocketClient.deliverBinaryMessage(owner, payload); }

    @Override
    public void onError(int error, String description) { WebSocketClient.deliverReconnect(owner, description); }

    @Override
    public void onFailure(Exception e) {
        WebSocketClient.deliverError(owner, e);

        owner.disconnect();
    }
}
