package com.galrelix.counters;

/**
 * Listener for reading data incoming from remote device
 */
class SocketStreamListener implements com.a.a.a.b.b {

    final DeviceReader owner;

    SocketStreamListener(DeviceReader deviceReader) {
        owner = deviceReader;
    }

    @Override
    public void a(Exception e) {
        // Every failure yields the same fixed message. The exception itself is dropped.
        owner.lastError = "Соединение разорвано";
    }

    @Override
    public void a(byte[] bytes) {
        // Chunks are appended in arrival order.
        owner.receivedChunks.add(bytes);
    }

}
