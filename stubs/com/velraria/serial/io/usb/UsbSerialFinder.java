/*
 * Stand-in for the USB-serial driver library the app was built with, which no registry serves:
 * a small replacement that finds the serial port of an attached CDC ACM adapter.
 */
package com.velraria.serial.io.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.velraria.serial.io.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialFinder {

    /**
     * One port for each interface of the device with a bulk endpoint in each direction.
     */
    public static List<Transport> findPorts(UsbManager manager, UsbDevice device) {
        List<Transport> ports = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface dataInterface = device.getInterface(i);
            UsbEndpoint in = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
            UsbEndpoint out = findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
            if (in != null && out != null)
                ports.add(new CdcTransport(manager, device, dataInterface, in, out));
        }
        return ports;
    }

    private static UsbEndpoint findBulkEndpoint(UsbInterface dataInterface, int direction) {
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
                return endpoint;
        }
        return null;
    }
}
