/*
 * Port operations used by DeviceReader and its IoLoop: open, then setParameters, then reads and
 * writes with millisecond timeouts, then close.
 */
package com.velraria.serial.io.transport;

import java.io.IOException;

/**
 * A serial port: opened, set to a line setting, then read and written with a timeout in
 * milliseconds.
 */
public interface Transport {

    /**
     * Must come before setParameters; DeviceReader.connectSerial calls them in that order.
     */
    void open() throws IOException;

    /**
     * Parity codes: 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Fills dest from its start; returns the number of bytes read, 0 or less when nothing came.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
