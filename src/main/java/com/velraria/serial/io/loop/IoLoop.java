package com.velraria.serial.io.loop;

import android.util.Log;

import com.galrelix.counters.SocketListener;
import com.galrelix.counters.WorkerState;
import com.velraria.serial.io.transport.Transport;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Moves data between a transport and a listener on a single thread:
 * bytes read from the transport go to the listener, bytes queued with
 * {@link #write(byte[])} are written to the transport.
 */
public class IoLoop implements Runnable {

    private static final String TAG = IoLoop.class.getSimpleName();
    private final Transport transport;
    private final ByteBuffer readBuffer;
    private final ByteBuffer writeBuffer;
    private WorkerState state;
    private SocketListener listener;

    public IoLoop(Transport transport, SocketListener listener) {
        readBuffer = ByteBuffer.allocate(4096);
        writeBuffer = ByteBuffer.allocate(4096);
        state = WorkerState.STOPPED;
        this.transport = transport;
        this.listener = listener;
    }

    /**
     * Get the current state of the loop.
     *
     * @return current state
     */
    private synchronized WorkerState getState() {
        return state;
    }

    /**
     * One pass of the loop: reads from the transport and hands the bytes to the
     * listener, then writes whatever was queued in 'writeBuffer'.
     */
    private void pumpOnce() throws IOException {
        // The transport fills the backing array directly, so the buffer's position stays 0 and the
        // get below reads from the start. A length of 0 or less means nothing arrived within the
        // 200 timeout.
        int readLength = transport.read(readBuffer.array(), 200);

        if (readLength > 0) {
            final SocketListener listener = getListener();
            if (listener != null) {
                byte[] receivedData = new byte[readLength];
                // get advances the position, and the clear that follows resets it for the next
                // read. With no listener set, the bytes are dropped but the buffer is still
                // cleared.
                readBuffer.get(receivedData,0,readLength);
                listener.onData(receivedData);
            }
            ((Buffer)readBuffer).clear();
        }

        byte[] sendData = null;
        // The bytes are copied out under the lock and sent after it is released, so write()
        // callers are not blocked while the transport sends.
        synchronized (writeBuffer) {
            if (writeBuffer.position() > 0) {
                // put advances the position, so it equals the number of queued bytes.
                int sendLength = writeBuffer.position();
                sendData = new byte[sendLength];
                ((Buffer)writeBuffer).rewind();
                writeBuffer.get(sendData, 0, sendLength);
                ((Buffer)writeBuffer).clear();
            }
        }
        if (sendData != null)
            transport.write(sendData, 200);
    }

    /**
     * Get the current 'listener'. Returns null if no 'listener' set.
     *
     * @return current listener
     */
    public synchronized SocketListener getListener() {
        return listener;
    }

    /**
     * Stop the loop if it is running by flipping 'state' to STOPPING.
     */
    public synchronized void stop() {
        if (getState() == WorkerState.RUNNING)
            state = WorkerState.STOPPING;
    }

    /**
     * Add 'newData' to 'writeBuffer'. It will then be asynchronously sent by loop.
     *
     * @param newData add input data
     */
    public void write(byte[] newData) {
        synchronized (writeBuffer) {
            // If the queued bytes plus newData would pass the 4096-byte capacity, put throws
            // BufferOverflowException and none of newData is queued.
            writeBuffer.put(newData);
        }
    }

    /**
     * Runs the loop until it is stopped or fails. Throws if the loop is already running.
     */
    @Override
    public void run() {
        // The check and the set share one lock, so two threads calling run cannot both start the
        // loop.
        synchronized (this) {
            // Make sure we are stopped before starting
            if (getState() != WorkerState.STOPPED)
                throw new IllegalStateException("Already running.");
            state = WorkerState.RUNNING;
        }
        try {
            // State is rechecked once per pass, so stop() takes effect only after the current
            // pumpOnce returns.
            while (getState() == WorkerState.RUNNING) {
                pumpOnce();
            }
        } catch (final Exception e) {
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
            final SocketListener listener = getListener();
            if (listener != null)
                listener.onError(e);
        } finally {
            // This runs after an exception too, so the loop can be started again.
            synchronized (this) {
                state = WorkerState.STOPPED;
            }
        }
    }
}
