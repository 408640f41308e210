package com.apptimize;

class OwnerCallbackAdapter implements UploadListener {

    final WebSocketClient owner;

    private OwnerCallbackAdapter(WebSocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() { owner.onOpen(); }

    @Override
    public void onMessage(String message) { owner.onTextMessage(message); }

    @Override
    public void onData(byte[] payload) { owner.onBinaryMessage(payload); }

    @Override
    public void onError(int error, String description) { owner.onError(description); }

    @Override
    public void onFailure(Exception e) {
        owner.onError(e);

        owner.disconnect();
    }
}
