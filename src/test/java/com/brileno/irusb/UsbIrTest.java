/*
 * Tests the USB path. USBReceiver and TVActivity turn attach and detach intents into IRService
 * commands, and those commands add and remove entries in Settings2's labels and descriptions.
 * Harness.command hands an intent to the running service, which is then checked through the
 * Transceiver's records of codes, HID reports and mode. Later tests rely on discover and getver to
 * learn each device's id before sending codes by device.
 */
package com.brileno.irusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.brileno.irusb.standin.Transceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsbIrTest {
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.stop();
    }

    private Intent usbIntent(String action, Transceiver t) {
        // The intent carries the attached transceiver's UsbDevice under the platform's
        // EXTRA_DEVICE key.
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, t.device);
    }

    @Test
    public void attachOpensAndAsksVersionDetachForgets() {
        h.start(new Intent(h.app, IRService.class));
        Transceiver t = Transceiver.attach(h.app, "2.3", "0000ABCD");
        new USBReceiver().onReceive(h.app, usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, t));
        // USBReceiver does not act itself; it starts the service with adddevice, which the test
        // passes on to it.
        Intent toService = shadowOf(h.app).getNextStartedService();
        assertTrue(toService.getBooleanExtra("adddevice", false));
        h.command(toService);
        assertEquals(1, Settings2.getInstance().labels.size());
        h.command(new Intent().putExtra("getver", true));
        // getver fills the label with the transceiver's id and the description with its version.
        assertTrue(Settings2.getInstance().labels.containsValue("0000ABCD"));
        assertTrue(Settings2.getInstance().descriptions.containsValue("2.3"));

        new USBReceiver().onReceive(h.app, usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, t));
        h.command(shadowOf(h.app).getNextStartedService());
        // Detach sends another command, which removes that label.
        assertFalse(Settings2.getInstance().labels.containsValue("0000ABCD"));
    }

    @Test
    public void tvActivityHandsUsbIntentsToTheService() {
        h.start(new Intent(h.app, IRService.class));
        Transceiver t = Transceiver.attach(h.app, "2.3", "0000ABCE");
        ActivityController<TVActivity> tv = Robolectric.buildActivity(TVActivity.class,
                usbIntent(UsbManager.ACTION_USB_DEVICE_ATTACHED, t)).setup();
        // The launch's own service start is queued before the one for the USB intent, so it is
        // taken first.
        shadowOf(h.app).getNextStartedService(); // the launch start
        Intent toService = shadowOf(h.app).getNextStartedService();
        assertTrue(toService.getBooleanExtra("adddevice", false));
        h.command(toService);
        assertEquals(1, Settings2.getInstance().labels.size());

        // A USB intent delivered as a new intent is handled the same way as at launch.
        tv.newIntent(usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, t));
        h.command(shadowOf(h.app).getNextStartedService());
        assertTrue(Settings2.getInstance().labels.isEmpty());
    }

    @Test
    public void intentCommandsDriveTheTransceiver() {
        Transceiver t = Transceiver.attach(h.app, "2.3", "0000ABCF");
        new PrefStore(h.app).putList("txcodes_0000ABCF", new ArrayList<>(Arrays.asList("Power " + Harness.TX_CODE)));
        new PrefStore(h.app).putList("txcodes_0000ABD0", new ArrayList<>(Arrays.asList("Mute " + Harness.TX_CODE)));
        h.start(new Intent(h.app, IRService.class));

        h.command(new Intent().putExtra("sendir", true).putExtra("hexcode", Harness.TX_CODE).putExtra("repeat", 2));
        // repeat 2 sends the code twice.
        assertEquals(2, t.emittedCodes.size());
        assertArrayEquals(Harness.TX_PULSES, t.emittedCodes.get(0));

        h.command(new Intent().putExtra("sendir", true).putExtra("hexcode", Harness.TX_CODE).putExtra("devid", "FFFF0000"));
        // A devid that no attached device has sends nothing.
        assertEquals(2, t.emittedCodes.size());

        h.command(new Intent().putExtra("sendnir", true).putExtra("ncode", "power"));
        assertEquals(3, t.emittedCodes.size());

        h.command(new Intent().putExtra("sendhid", true).putExtra("type", 2).putExtra("modcode", 2).putExtra("hidcode", 0x23));
        // sendhid builds the report 'P', type, modcode, hidcode.
        assertArrayEquals(new byte[]{'P', 2, 2, 0x23}, t.hidReports.get(0));

        Settings2.getInstance().labels.clear();
        h.command(new Intent().putExtra("getver", true));
        // After the labels are cleared, getver fills them again from the attached device.
        assertTrue(Settings2.getInstance().labels.containsValue("0000ABCF"));

        Transceiver second = Transceiver.attach(h.app, "2.4", "0000ABD0");
        h.command(new Intent().putExtra("discover", true));
        assertEquals(2, Settings2.getInstance().labels.size());
        h.command(new Intent().putExtra("getver", true));
        // each transceiver sends only its own code for the name
        h.command(new Intent().putExtra("sendnir", true).putExtra("ncode", "power"));
        assertEquals(4, t.emittedCodes.size());
        assertTrue(second.emittedCodes.isEmpty());
        h.command(new Intent().putExtra("sendnir", true).putExtra("ncode", "mute"));
        assertEquals(4, t.emittedCodes.size());
        // Each name is looked up in the list of the device being sent to: "power" exists only for
        // 0000ABCF and "mute" only for 0000ABD0.
        assertEquals(1, second.emittedCodes.size());

        assertEquals(0, t.mode);
        h.prefs("enableRX", true);
        h.command(new Intent().putExtra("reloadconfig", true));
        assertEquals(0x53, t.mode);
        // After enableRX is set, reloadconfig sets the mode of both transceivers.
        assertEquals(0x53, second.mode);
    }
}
