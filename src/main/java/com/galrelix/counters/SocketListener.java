/*
 * Callbacks from SocketWorker, made on its thread: onData with each block read, and onError when
 * the run loop ends on an exception.
 */
package com.galrelix.counters;

public interface SocketListener {
    void onData(byte[] bytes);
    void onError(Exception exception);
}
