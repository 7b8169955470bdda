package com.brileno.irusb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;

/**
 * CDC serial port over the USB host API: interface 0 takes the control requests, interface 1
 * carries the data on its bulk IN and OUT endpoints.
 */
public class UsbSerialDevice {
    private static final int SET_LINE_CODING = 0x20;

    public Context context;
    protected final UsbDevice device;
    protected UsbDeviceConnection connection = null;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    public UsbSerialDevice(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Claims the data interface with force and records its bulk IN and OUT endpoints.
     */
    private void claimEndpoints() throws IOException {
        // Interface 0 is never claimed. Only its id is used, as the index of the control transfers
        // in setParameters.
        controlInterface = device.getInterface(0);
        dataInterface = device.getInterface(1);

        // Force detaches any kernel driver bound to the interface, which would otherwise make the
        // claim fail.
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim data interface.");
        }

        readEndpoint = null;
        writeEndpoint = null;
        // Non-bulk endpoints are skipped. If one direction has several bulk endpoints, the last
        // one found wins.
        for (int ep = 0; ep < dataInterface.getEndpointCount(); ep++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(ep);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                readEndpoint = endpoint;
            else
                writeEndpoint = endpoint;
        }
        if (readEndpoint == null || writeEndpoint == null) {
            Log.d("USBCDC", "Could not establish all endpoints");
            throw new IOException("Could not establish all endpoints");
        }
    }

    public void open() throws IOException {
        if (connection != null) {
            throw new IOException("Already open");
        }
        // This is checked before openDevice, so a device without a data interface leaves no
        // connection to close.
        if (device.getInterfaceCount() < 2) {
            throw new IOException("No data interface");
        }
        connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        if (connection == null) {
            throw new IOException("Could not open device");
        }
        // When claimEndpoints throws, the connection is closed and cleared, so open can be called
        // again.
        boolean opened = false;
        try {
            claimEndpoints();
            opened = true;
        } finally {
            if (!opened) {
                connection.close();
                connection = null;
            }
        }
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        // Only the data interface is released, because it is the only one claimed.
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }

    /**
     * Sends SET_LINE_CODING: the rate, then stop bits (1 = 0, 2 = 2), parity and data bits.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        // There are seven bytes, with the rate little-endian: 115200 (0x0001C200) goes out as 00
        // C2 01 00. Any stopBits other than 2 is sent as 0. Parity and dataBits are sent as given.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        // 0x21 is a host-to-device class request addressed to an interface. It waits at most 1000
        // ms.
        int rc = connection.controlTransfer(0x21, SET_LINE_CODING, 0, controlInterface.getId(), coding, coding.length, 1000);
        if (rc < 0) {
            throw new IOException("Set line coding failed: " + rc);
        }
    }

    /**
     * Sends all of data on bulk OUT, in as many transfers as the endpoint takes.
     */
    public int write(byte[] data, int timeout) throws IOException {
        checkOpen();
        int offset = 0;
        while (offset < data.length) {
            // A result of 0 or less means a timeout or an error, and the exception reports how
            // many bytes had already gone out.
            int len = connection.bulkTransfer(writeEndpoint, data, offset, data.length - offset, timeout);
            if (len <= 0) {
                throw new IOException("Wrote " + offset + " of " + data.length + " bytes");
            }
            offset += len;
        }
        return offset;
    }

    /**
     * Returns what the device has sent, waiting at most timeout ms; a timeout of 0 only takes what
     * is already there. Nothing read gives 0.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        checkOpen();
        // In bulkTransfer a timeout of 0 waits forever, so it is raised to 1 ms. Errors and
        // timeouts both come back as 0 bytes read.
        int len = connection.bulkTransfer(readEndpoint, dest, dest.length, Math.max(timeout, 1));
        return len < 0 ? 0 : len;
    }

    /**
     * Drops whatever the device has sent and nobody read yet.
     */
    public void purgeBuffers() throws IOException {
        // This repeats until a read returns nothing, so a device that never stops sending keeps it
        // looping. It throws through read when not open.
        byte[] scratch = new byte[1024];
        while (read(scratch, 0) > 0) {
        }
    }

    private void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
    }
}
