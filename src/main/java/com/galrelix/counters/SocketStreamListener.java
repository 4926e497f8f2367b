/*
 * Forwards socket data to the owning DeviceReader's chunk list in arrival order, and records a
 * fixed error text on failure.
 */
package com.galrelix.counters;

/**
 * Listener for reading data incoming from remote device
 */
class SocketStreamListener implements SocketListener {

    final DeviceReader owner;

    SocketStreamListener(DeviceReader deviceReader) {
        owner = deviceReader;
    }

    @Override
    public void onError(Exception e) {
        // The exception itself is ignored here.
        owner.errorText = "Соединение разорвано";
    }

    @Override
    public void onData(byte[] bytes) {
        owner.receivedChunks.add(bytes);
    }

}
