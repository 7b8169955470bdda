/*
 * STAND-IN for the USB infrared transceiver, a device that Robolectric can't have: it makes the
 * transceiver as a UsbDevice on Robolectric's USB host and answers what the app sends it, so
 * that the app's own USB code runs unchanged. In application mode (interface 0 with an
 * interrupt IN endpoint, interface 1 with bulk IN and OUT, interface 2 its HID keys) it takes
 * the mode packets, 'V' for its version and id, IR codes in send mode and HID reports 'P' type
 * hi lo; in sample mode it sends the pulses that a run gives it, as a remote would. In
 * bootloader mode (one interface, interrupt IN and OUT) it takes the SET_REPORT commands erase,
 * write, verify and reset on a flash of its own. It records what it emits for a run to read.
 * ShadowTransceiverConnection routes the transfers here.
 */
package com.brileno.irusb.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Transceiver {
    public static final int VENDOR_ID = 0x04d8;
    public static final int PRODUCT_ID = 0xf06a;

    private static final Map<Object, Transceiver> parts = Collections.synchronizedMap(new IdentityHashMap<>());
    private static int attached;
    /** Hears each IR code and HID report as it is emitted; the start command prints them. */
    public static volatile Consumer<String> monitor;

    public final UsbDevice device;
    public final boolean bootloader;
    private final String version;
    private final String id;
    public final List<int[]> emittedCodes = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> hidReports = Collections.synchronizedList(new ArrayList<>());
    public final byte[] flash = new byte[0x8000];
    public volatile int mode;
    public volatile boolean bootloaderRequested;
    public volatile boolean resetDone;
    private final ArrayDeque<Byte> toHost = new ArrayDeque<>();
    private ByteArrayOutputStream sending;

    private Transceiver(String version, String id, boolean bootloader) {
        this.version = version;
        this.id = id;
        this.bootloader = bootloader;
        Arrays.fill(flash, (byte) 0xff);
        UsbConfiguration config = new UsbConfiguration(1, "IrUSB", 0x80, 50);
        UsbInterface[] interfaces;
        if (bootloader) {
            UsbInterface hid = new UsbInterface(0, 0, "Bootloader", 3, 0, 0);
            hid.setEndpoints(new UsbEndpoint[]{endpoint(0x81, 3), endpoint(0x01, 3)});
            interfaces = new UsbInterface[]{hid};
        } else {
            UsbInterface control = new UsbInterface(0, 0, "CDC control", 2, 2, 1);
            control.setEndpoints(new UsbEndpoint[]{endpoint(0x81, 3)});
            UsbInterface data = new UsbInterface(1, 0, "CDC data", 10, 0, 0);
            data.setEndpoints(new UsbEndpoint[]{endpoint(0x02, 2), endpoint(0x82, 2)});
            UsbInterface keys = new UsbInterface(2, 0, "HID keys", 3, 1, 1);
            keys.setEndpoints(new UsbEndpoint[]{endpoint(0x83, 3)});
            interfaces = new UsbInterface[]{control, data, keys};
        }
        config.setInterfaces(interfaces);
        for (UsbInterface intf : interfaces)
            parts.put(intf, this);
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++attached), VENDOR_ID, PRODUCT_ID,
                bootloader ? 0 : 2, 0, 0, "Stand-in", "IrUSB", "1.0", new UsbConfiguration[]{config}, id,
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
            @Override
            public String getSerial(String packageName) {
                return Transceiver.this.id;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
    }

    private UsbEndpoint endpoint(int address, int type) {
        UsbEndpoint endpoint = new UsbEndpoint(address, type, 64, 1);
        parts.put(endpoint, this);
        return endpoint;
    }

    /** Makes a transceiver in application mode, plugged in with permission granted. */
    public static Transceiver attach(Context context, String version, String id) {
        return plugIn(context, new Transceiver(version, id, false));
    }

    /** Makes a transceiver waiting in its bootloader, plugged in with permission granted. */
    public static Transceiver attachBootloader(Context context) {
        return plugIn(context, new Transceiver("boot", "00000000", true));
    }

    private static Transceiver plugIn(Context context, Transceiver transceiver) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(transceiver.device, true);
        return transceiver;
    }

    public void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    static Transceiver of(Object part) {
        return parts.get(part);
    }

    /** A remote's pulses in sample mode: sent to the host as 16-bit big-endian values, then 0x0400. */
    public synchronized void receive(int... pulses) {
        if (mode != 0x53)
            return;
        for (int pulse : pulses)
            queue((byte) (pulse >> 8), (byte) pulse);
        queue((byte) 0x04, (byte) 0x00);
    }

    synchronized int fromHost(byte[] data, int offset, int length) {
        byte[] bytes = Arrays.copyOfRange(data, offset, offset + length);
        if (sending != null) {
            sending.write(bytes, 0, length);
            byte[] all = sending.toByteArray();
            int n = all.length;
            if (n >= 2 && all[n - 1] == (byte) 0xff && all[n - 2] == (byte) 0xff) {
                int[] code = new int[(n - 2) / 2];
                for (int i = 0; i < code.length; i++)
                    code[i] = ((all[2 * i] & 0xff) << 8) | (all[2 * i + 1] & 0xff);
                emittedCodes.add(code);
                tell("IR " + Arrays.toString(code));
                sending = null;
                queue((byte) 'C', (byte) (n / 256), (byte) (n % 256));
            } else {
                queue((byte) 0x3e);
            }
        } else if (length == 9 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xff) {
            mode = bytes[8] & 0xff;
            if (mode == 0x24)
                bootloaderRequested = true;
        } else if (length == 3 && bytes[0] == 0x26 && bytes[1] == 0x24 && bytes[2] == 0x03) {
            sending = new ByteArrayOutputStream();
            queue((byte) 0x3e);
        } else if (length == 1 && bytes[0] == 0x56) {
            for (byte b : (version + " " + id).getBytes(StandardCharsets.US_ASCII))
                queue(b);
        } else if (length == 4 && bytes[0] == 'P') {
            hidReports.add(bytes);
            tell(String.format("HID type %d %02x %02x", bytes[1], bytes[2] & 0xff, bytes[3] & 0xff));
        }
        return length;
    }

    synchronized int toHost(byte[] buffer, int offset, int length) {
        int n = 0;
        while (n < length && !toHost.isEmpty())
            buffer[offset + n++] = toHost.poll();
        return n > 0 ? n : -1;
    }

    /** SET_LINE_CODING in application mode; the bootloader's commands as SET_REPORT. */
    synchronized int control(int requestType, int request, byte[] data, int offset, int length) {
        if (!bootloader || requestType != 0x21 || request != 0x09 || length != 64)
            return requestType == 0x21 ? length : -1;
        byte[] cmd = Arrays.copyOfRange(data, offset, offset + length);
        int address = (cmd[2] & 0xff) | ((cmd[3] & 0xff) << 8);
        byte[] reply = new byte[64];
        System.arraycopy(cmd, 0, reply, 0, 6);
        switch (cmd[0]) {
            case 3:
                Arrays.fill(flash, Math.min(address, flash.length), Math.min(address + (cmd[5] & 0xff) * 64, flash.length), (byte) 0xff);
                break;
            case 2:
                System.arraycopy(cmd, 6, flash, address, Math.min(32, flash.length - address));
                break;
            case 1:
                System.arraycopy(flash, address, reply, 6, Math.min(32, flash.length - address));
                break;
            case 5:
                resetDone = true;
                tell("Bootloader reset");
                return length;
            default:
                return -1;
        }
        queue(reply);
        return length;
    }

    private void queue(byte... bytes) {
        for (byte b : bytes)
            toHost.add(b);
    }

    private static void tell(String event) {
        Consumer<String> m = monitor;
        if (m != null)
            m.accept(event);
    }
}
