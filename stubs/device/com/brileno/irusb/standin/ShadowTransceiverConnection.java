/*
 * STAND-IN plumbing: replaces Robolectric's shadow of UsbDeviceConnection so that the transfers
 * the app makes reach the Transceiver stand-in that owns the endpoint or the claimed interface.
 */
package com.brileno.irusb.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowTransceiverConnection extends ShadowUsbDeviceConnection {
    private Transceiver claimed;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = Transceiver.of(intf);
        return claimed != null;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        // Control transfers fail with -1 until an interface is claimed and then go to the
        // transceiver claimed last, although Android sends them over endpoint zero without any
        // claim.
        return claimed == null ? -1 : claimed.control(requestType, request, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Transceiver transceiver = Transceiver.of(endpoint);
        if (transceiver == null)
            return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? transceiver.toHost(buffer, offset, length)
                : transceiver.fromHost(buffer, offset, length);
    }
}
