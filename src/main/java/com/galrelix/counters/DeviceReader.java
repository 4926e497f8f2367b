/*
 * Builds request frames for the meter, sends them over whichever link is open, and collects the
 * reply bytes that the link threads deliver. A connect method first closes any earlier link. It
 * then starts a worker thread around either an IoLoop on the Transport or a SocketWorker on a TCP
 * socket, so at most one of the two is set at a time. Each request empties receivedChunks before
 * writing, so a caller sends first and then calls readMemory, which joins, length-checks and
 * CRC-checks that reply. Frames in both directions end with the crc16 value, low byte first.
 */
package com.galrelix.counters;

import com.velraria.serial.io.loop.IoLoop;
import com.velraria.serial.io.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaks the meter's protocol over the USB-serial port (IoLoop) or an IP gateway (SocketWorker).
 * A request is [address] [code] [parameters] [crc low] [crc high]; the reply is gathered from
 * receivedChunks by readMemory. Each request method returns whether the request went out.
 */
class DeviceReader {

    /**
     * Pulse constants (pulses a kWh) by the low four bits of the meter's variant; 0 where the
     * variant names none.
     */
    final int[] coefficients = {5000, 25000, 1250, 500, 1000, 250, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Reply pieces in arrival order. It is a copy-on-write list so that link threads can append
     * while readMemory indexes it from another thread without locking. send empties it before
     * every request.
     */
    final List<byte[]> receivedChunks = new CopyOnWriteArrayList<>();
    /**
     * Set by the listeners when the link breaks; shown by ReadActivity instead of a plain error.
     */
    volatile String errorText = "";

    /**
     * Base wait for a whole reply, in milliseconds; readMemory adds the transmit time and the
     * caller's extra wait to it.
     */
    private static final int replyTimeout = 2000;
    /**
     * Limit for the TCP connect in connectIp, in milliseconds.
     */
    private static final int connectTimeout = 5000;
    private final Transport connection;
    private IoLoop ioLoop;
    private SocketWorker socketWorker;
    private Socket socket;
    private Thread worker;
    /**
     * Used only to estimate transmit time in readMemory. It keeps the value from the last
     * successful connect, including connectIp, and close does not reset it.
     */
    private int baudRate = 9600;
    /**
     * Set by checkAddress and put first in every later frame; it stays 0 until checkAddress runs,
     * so checkAddress must come before the other requests.
     */
    private byte address;

    DeviceReader(Transport connection) {
        this.connection = connection;
    }

    /**
     * Opens the Transport, applies the line setting and starts an IoLoop thread on it.
     * Transport.setParameters takes stop bits before parity, so the last two arguments change
     * places on the way in. Returns false with no worker started when there is no Transport or
     * when opening or setting it fails.
     */
    synchronized boolean connectSerial(int baudRate, int dataBits, int parity, int stopBits) {
        // Stops any earlier port or socket and its worker before the new link starts.
        close();
        if (connection == null)
            return false;
        try {
            connection.open();
            connection.setParameters(baudRate, dataBits, stopBits, parity);
        } catch (IOException e) {
            return false;
        }
        // Stored only after the port is set up, so a failed attempt leaves readMemory's timing as
        // it was.
        this.baudRate = baudRate;
        ioLoop = new IoLoop(connection, new SocketStreamListener(this));
        worker = new Thread(ioLoop);
        worker.start();
        return true;
    }

    /**
     * Connects a TCP socket to the gateway, waiting at most connectTimeout, and starts a
     * SocketWorker thread on it. Returns false if the connect fails or times out.
     */
    synchronized boolean connectIp(int baudRate, String ip, int port) {
        close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), connectTimeout);
        } catch (IOException e) {
            return false;
        }
        this.baudRate = baudRate;
        socketWorker = new SocketWorker(socket, new SocketStreamCallback(this));
        worker = new Thread(socketWorker);
        worker.start();
        return true;
    }

    /**
     * Stops the worker and closes the port or the socket; a later connect opens them again.
     */
    synchronized void close() {
        // The stop requests come first so the worker can leave its loop before join waits for it.
        if (ioLoop != null)
            ioLoop.stop();
        if (socketWorker != null)
            socketWorker.stop();
        try {
            // Waits at most one second; the fields below are cleared even if the worker is still
            // running.
            if (worker != null)
                worker.join(1000);
            // Closing the socket also ends any read blocked on it.
            if (socket != null)
                socket.close();
            // The Transport is closed only when a serial loop ran, since connectIp never opens it.
            if (ioLoop != null)
                connection.close();
        } catch (InterruptedException | IOException ignored) {
        }
        // Reached even when join or a close fails, so the next connect starts with no link and an
        // empty errorText.
        worker = null;
        ioLoop = null;
        socketWorker = null;
        socket = null;
        errorText = "";
    }

    boolean checkAddress(byte addr) {
        address = addr;
        return send(addr, 0x00);
    }

    /**
     * The password goes as its six decimal digits, one byte each: 111111 gives 01 01 01 01 01 01.
     */
    boolean checkLevel(byte level, int password) {
        int[] frame = {address, 0x01, level, 0, 0, 0, 0, 0, 0};
        // Writes the decimal digits into indexes 8 down to 3, units digit last. 123456 gives 01 02
        // 03 04 05 06; digits beyond the sixth are dropped.
        for (int i = frame.length - 1; i > 2; i--, password /= 10)
            frame[i] = password % 10;
        return send(frame);
    }

    /**
     * Code 0x08 with parameter 0x00; this request and the next two differ only in that parameter
     * byte.
     */
    boolean hasSerialBlock() {
        return send(address, 0x08, 0x00);
    }

    boolean hasCoefficient() {
        return send(address, 0x08, 0x02);
    }

    boolean hasRecords() {
        return send(address, 0x08, 0x13);
    }

    /**
     * Reads count bytes of profile memory; addresses above 0xFFFF lie in the upper 64 KiB.
     */
    boolean checkRecordAddress(int recordAddress, byte count) {
        // Any address above 0xFFFF selects 0x83 and sends only its low 16 bits, high byte first.
        // Example: 0x1A0F0 goes out as 83 A0 F0 followed by count.
        return send(address, 0x06, recordAddress > 0xFFFF ? 0x83 : 0x03,
                (recordAddress >> 8) & 0xff, recordAddress & 0xff, count);
    }

    /**
     * Closes the meter's channel.
     */
    boolean hasHeader() {
        return send(address, 0x02);
    }

    /**
     * Waits for a reply of length bytes, address and CRC included. extraWaitMillis is added to
     * the wait: 0 on the direct port, 2000 through the IP gateway. Returns null when the reply
     * is short or its CRC is wrong.
     */
    byte[] readMemory(int extraWaitMillis, int length) {
        // Adds about ten bit times per byte, in milliseconds. Example: 19 bytes at 9600 baud add
        // 190000 / 9600 = 19 ms to the 2000 ms base.
        long deadline = System.currentTimeMillis() + replyTimeout + extraWaitMillis
                + length * 10000L / baudRate;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Index of the next chunk to take. Chunks are taken whole, in arrival order, starting from
        // the first one after send cleared the list.
        int taken = 0;
        // Ends once at least length bytes are gathered or the deadline passes; a complete reply
        // returns without waiting out the deadline.
        while (reply.size() < length && System.currentTimeMillis() < deadline) {
            if (taken < receivedChunks.size()) {
                byte[] chunk = receivedChunks.get(taken++);
                reply.write(chunk, 0, chunk.length);
            } else {
                try {
                    // Polls every 5 ms while no new chunk has come.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt is treated as a missing reply.
                    return null;
                }
            }
        }
        byte[] data = reply.toByteArray();
        // A reply that did not fully arrive by the deadline is refused.
        if (data.length < length)
            return null;
        // The CRC covers everything before the last two bytes of the expected length. Bytes beyond
        // length are not checked and are cut off by the copy below.
        int crc = crc16(data, length - 2);
        // crc >> 8 is the high byte because crc16 never returns more than 16 bits.
        if ((data[length - 2] & 0xff) != (crc & 0xff) || (data[length - 1] & 0xff) != crc >> 8)
            return null;
        return Arrays.copyOf(data, length);
    }

    /**
     * CRC-16/MODBUS of the first length bytes.
     */
    static int crc16(byte[] data, int length) {
        // Each byte is xored into the low end and shifted out bit by bit with the reflected
        // polynomial 0xA001. Shifts only go right, so the result always fits in 16 bits, which
        // send and readMemory rely on when they split it into two bytes.
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
        }
        return crc;
    }

    /**
     * Each int keeps only its low 8 bits, so a byte value such as 0x80, sign-extended when passed
     * as an int, still goes out as 0x80. The two CRC bytes are appended low first.
     */
    private synchronized boolean send(int... frame) {
        byte[] data = new byte[frame.length + 2];
        for (int i = 0; i < frame.length; i++)
            data[i] = (byte) frame[i];
        int crc = crc16(data, frame.length);
        data[frame.length] = (byte) crc;
        data[frame.length + 1] = (byte) (crc >> 8);
        // Old chunks are dropped before writing so readMemory gathers only this request's reply.
        receivedChunks.clear();
        // The socket path is used when both are set; with no link the request is not sent and
        // false is returned.
        if (socketWorker != null)
            socketWorker.enqueue(data);
        else if (ioLoop != null)
            ioLoop.write(data);
        else
            return false;
        return true;
    }
}
