/*
 * Runs a socket's I/O loop on whatever thread calls run. Each pass hands any readable bytes to the
 * listener and writes out whatever enqueue has buffered. The state moves from STOPPED to RUNNING
 * in run, from RUNNING to STOPPING via stop, and back to STOPPED when the loop ends for any
 * reason, so a stopped worker can be run again. State and listener access share the object lock,
 * while the send buffer has its own lock.
 */
package com.galrelix.counters;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class SocketWorker implements Runnable{
    /**
     * Holds pending outgoing bytes. Its position marks how many are queued, up to 4096.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(4096);
    private WorkerState state = WorkerState.STOPPED;
    private final Socket socket;
    private SocketListener listener;
    private static final String TAG = SocketWorker.class.getSimpleName();
    private InputStream input;
    private OutputStream output;

    private synchronized WorkerState getState(){
        return state;
    }

    public SocketWorker(Socket socket, SocketListener listener)
    {
        this.socket = socket;
        this.listener = listener;
    }
    
    private void pump() throws IOException{
        // Checking available first means the read is attempted only when bytes are ready, so the
        // loop keeps cycling and can notice a stop request.
        final int available = input.available();
        if(available > 0)
        {
            final SocketListener localListener = this.getListener();
            // With no listener, incoming bytes stay unread in the stream.
            if(localListener != null)
            {
                final byte[] bytes = new byte[available];
                final int read = input.read(bytes);
                if(read > 0)
                    localListener.onData(bytes);
            }
        }
        byte[] sendBytes = null;
        // Bytes are copied out under the buffer lock and written after the lock is released, so
        // enqueue is not held up by the write. For example, after enqueues of 3 and 5 bytes the
        // position is 8, and one 8-byte array is written.
        synchronized (buffer){
            if(buffer.position()>0){
                sendBytes = new byte[buffer.position()];
                buffer.rewind();
                buffer.get(sendBytes, 0, sendBytes.length);
                buffer.clear();
            }


        }

        if(sendBytes!=null)
            output.write(sendBytes);
    }

    public synchronized SocketListener getListener() {
        return listener;
    }

    /**
     * Only a running worker moves to STOPPING. The loop sees the change on its next check and
     * exits after finishing the current pump.
     */
    public synchronized void stop(){
        if(getState() == WorkerState.RUNNING)
            state = WorkerState.STOPPING;
    }

    /**
     * ByteBuffer.put throws BufferOverflowException when the bytes do not fit in the space left of
     * the 4096.
     */
    public void enqueue(byte[] bytes) {
        synchronized (buffer)
        {
            buffer.put(bytes);
        }
    }

    @Override
    public void run() {
        //a worker may only be running once at a time.
        synchronized (this)
        {
            // Calling run while the state is not STOPPED, including STOPPING, throws instead of
            // starting a second loop.
            if(this.getState() != WorkerState.STOPPED)
                throw new IllegalStateException("Already running.");
            state = WorkerState.RUNNING;
        }
        try
        {
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
            while(this.getState() == WorkerState.RUNNING){
                pump();
            }
        }
        catch (Exception e)
        {
            // Any exception, including an IOException from the streams, ends the loop. It is
            // logged and passed to the listener if one is set.
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e );
            final SocketListener localListener = this.getListener();
            if(localListener!=null)
                localListener.onError(e);
        }
        finally {
            // Resets to STOPPED on every exit so that run can be called again.
            synchronized (this)
            {
                state = WorkerState.STOPPED;
            }
        }

    }
}
