/*
 * Stand-in for the USB-serial driver library the app was built with, which no registry serves:
 * a CDC ACM serial port. It claims the data interface, sets the line with SET_LINE_CODING,
 * writes with bulk transfers and receives through a queued UsbRequest on a thread of its own.
 */
package com.velraria.serial.io.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.velraria.serial.io.transport.Transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class CdcTransport implements Transport {

    private static final int setLineCoding = 0x20;
    private final UsbManager manager;
    private final UsbDevice device;
    private final UsbInterface dataInterface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private UsbDeviceConnection connection;
    private volatile UsbRequest request;

    CdcTransport(UsbManager manager, UsbDevice device, UsbInterface dataInterface, UsbEndpoint in, UsbEndpoint out) {
        this.manager = manager;
        this.device = device;
        this.dataInterface = dataInterface;
        this.in = in;
        this.out = out;
    }

    @Override
    public void open() throws IOException {
        connection = manager.openDevice(device);
        if (connection == null || !connection.claimInterface(dataInterface, true))
            throw new IOException("Cannot open USB device " + device.getDeviceName());
        request = new UsbRequest();
        if (!request.initialize(connection, in))
            throw new IOException("Cannot read from USB device " + device.getDeviceName());
        received.clear();
        new Thread(this::receive).start();
    }

    private void receive() {
        UsbDeviceConnection link = connection;
        ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
        UsbRequest current;
        while ((current = request) != null) {
            buffer.clear();
            if (!current.queue(buffer) || link.requestWait() == null)
                break;
            if (buffer.position() > 0)
                received.add(Arrays.copyOf(buffer.array(), buffer.position()));
        }
    }

    /**
     * The line coding is sent to the control interface, the one of class COMM, else to the data
     * interface itself. Stop bits: 1 gives code 0, 2 gives code 2.
     */
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int index = dataInterface.getId();
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                index = device.getInterface(i).getId();
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, setLineCoding, 0, index, coding, coding.length, 1000) < 0)
            throw new IOException("SET_LINE_CODING failed");
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        try {
            byte[] data = received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (data == null)
                return 0;
            System.arraycopy(data, 0, dest, 0, data.length);
            return data.length;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int sent = connection.bulkTransfer(out, src, src.length, timeoutMillis);
        if (sent < 0)
            throw new IOException("USB write failed");
        return sent;
    }

    @Override
    public void close() {
        UsbRequest current = request;
        request = null;
        if (current != null)
            current.close();
        if (connection != null) {
            connection.releaseInterface(dataInterface);
            connection.close();
        }
        connection = null;
    }
}
