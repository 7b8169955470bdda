/*
 * Wraps one USB device for a firmware update. open() gets a connection from the USB service and
 * claims interface 0, where it finds the interrupt IN endpoint. bulkRead and controlTransfer then
 * exchange data over that connection, and updateFirmware passes this object to IrBootloader, which
 * drives the programming sequence. open() must succeed before any transfer, because both transfer
 * methods use the connection and endpoint fields without checking them. close() drops the
 * connection so that open() can run again.
 */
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

public class FirmwareUpdater {
    public Context context;
    protected final UsbDevice device;
    protected UsbDeviceConnection connection = null;
    /**
     * Held by bulkRead so that two reads cannot fill the shared staging buffer at once.
     */
    protected final Object lock = new Object();
    /**
     * A 16 KiB staging buffer for incoming data; a read never asks for more than this length.
     */
    protected byte[] buffer;
    private UsbInterface controlInterface;
    private UsbEndpoint readEndpoint;

    public FirmwareUpdater(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
        buffer = new byte[1024 * 16];
    }

    /**
     * Claims interface 0 with force and scans its endpoints. The last interrupt IN endpoint found
     * becomes readEndpoint; interrupt OUT endpoints are only logged, since requests go out as
     * control transfers. Throws IOException if the claim fails, the interface has no endpoints, or
     * it has no interrupt IN endpoint.
     */
    private void claimEndpoints() throws IOException {
        controlInterface = device.getInterface(0);

        Log.d("USBHID", "Control iface=" + controlInterface);

        if (!connection.claimInterface(controlInterface, true)) {
            throw new IOException("Could not claim shared control/data interface.");
        }

        int endpoints_on_iface = controlInterface.getEndpointCount();
        Log.d("USBHID", "Endpoints found: " + controlInterface.getEndpointCount());
        if (endpoints_on_iface < 1) {
            Log.d("USBHID", "not enough endpoints - need 1. count=" + controlInterface.getEndpointCount());
            throw new IOException("Insufficient number of endpoints(" + controlInterface.getEndpointCount() + ")");
        }

        // Cleared first so the null check after the loop reflects only this scan.
        readEndpoint = null;
        for (int ep = 0; ep < endpoints_on_iface; ep++) {
            UsbEndpoint endpoint = controlInterface.getEndpoint(ep);
            if ((endpoint.getDirection() == UsbConstants.USB_DIR_IN) &&
                    (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)) {
                Log.d("USBHID", "Found reading endpoint");
                readEndpoint = endpoint;
            } else if ((endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                    && (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)) {
                Log.d("USBHID", "Found writing endpoint");
            }
        }
        if (readEndpoint == null) {
            Log.d("USBHID", "Could not establish all endpoints");
            throw new IOException("Could not establish all endpoints");
        }
    }

    /**
     * Throws when no connection is held, so a second close() fails.
     */
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.close();
        connection = null;
    }

    public void open() throws IOException {
        if (connection != null) {
            throw new IOException("Already open");
        }

        this.connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(this.device);
        boolean opened = false;
        try {

            // The count is only logged; setup goes on with interface 0 either way.
            if (1 == device.getInterfaceCount()) {
                Log.d("USBHID", "One interface, all is good");
            } else {
                Log.e("USBHID", "more than one interface, what is up??");
            }

            claimEndpoints();
            opened = true;
        } finally {
            // On any failure the opened connection is closed and the fields are reset so a later
            // open() can retry.
            if (!opened) {
                connection.close();
                connection = null;
                readEndpoint = null;
            }
        }
    }

    /**
     * Makes one transfer into the staging buffer and copies the bytes received into dest,
     * returning how many arrived. For example, a 64-byte dest asks for min(64, 16384) = 64 bytes.
     */
    public int bulkRead(byte[] dest, int timeout) {
        synchronized (lock) {
            int read_length = Math.min(dest.length, buffer.length);
            int len = connection.bulkTransfer(readEndpoint, buffer, read_length, timeout);

            if (len < 0) {
                // on error, report a timeout (0) for finite timeouts; otherwise signal
                // error
                return timeout == Integer.MAX_VALUE ? -1 : 0;
            }
            System.arraycopy(buffer, 0, dest, 0, len);
            return len;
        }
    }

    /**
     * Sends data on the default control endpoint with a fixed 1000 ms timeout; a null array is
     * sent as a zero-length transfer. Returns the connection's byte count, which is negative on
     * failure.
     */
    public int controlTransfer(int requestType, int request, int value, int index, byte[] data) {
        return connection.controlTransfer(requestType, request, value, index, data, (data != null ? data.length : 0),
                1000);
    }

    /**
     * Runs the whole bootloader sequence on the calling thread and needs a successful open()
     * first.
     */
    public void updateFirmware() {

        IrBootloader bootloader = new IrBootloader(this);

        bootloader.programDevice();


    }


}
