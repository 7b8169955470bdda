/*
 * Tests the receive side of IRService. Key presses on an attached Transceiver pass through the
 * service. In capture mode, RXCActivity binds a press to a HID key, and later presses of that key
 * send its report and raise a count shown in the activity's grid. With receive enabled, codes that
 * match nothing are forwarded to connected TCP hosts, while codes saved as cloud RX codes are sent
 * to hosts by name.
 */
package com.brileno.irusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.brileno.irusb.standin.Transceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.stop();
    }

    private static String cell(GridView grid, int position) {
        // Builds the cell's view from the adapter and returns its text, so the test sees what the
        // grid would show.
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    @Test
    public void captureBindsAKeyThatThenSendsHidAndCounts() {
        h.prefs("enableHID", true);
        Transceiver t = Transceiver.attach(h.app, "2.3", "0000BEEF");
        h.start(new Intent(h.app, IRService.class));
        ActivityController<RXCActivity> rxc = Robolectric.buildActivity(RXCActivity.class).setup();
        GridView grid = rxc.get().findViewById(R.id.gridview);

        // Item 2 starts a capture, pick(0) chooses the first key, and three presses of key 0
        // finish it, which starts RXCActivity again.
        grid.performItemClick(null, 2, 0);
        Harness.pick(0);
        for (int i = 0; i < 3; i++)
            Harness.press(t, 0);
        Intent captured = shadowOf(h.app).getNextStartedActivity();
        assertEquals(RXCActivity.class.getName(), captured.getComponent().getClassName());
        // The capture result reaches the activity as a new intent, and the grid is rebuilt from
        // it.
        rxc.newIntent(captured);
        assertEquals("Home", cell(grid, 3));
        // The stored fields "2 02 23" are the type, modifier and code of the report sent below.
        assertEquals(Arrays.asList("Home 2 02 23"), new PrefStore(h.app).getList("HIDkey"));

        Harness.press(t, 0);
        assertArrayEquals(new byte[]{'P', 2, 2, 0x23}, t.hidReports.get(0));
        // Cell 4 counts presses of the bound key.
        assertEquals("1", cell(grid, 4));
        Harness.press(t, 1);
        // Key 1 is not bound, so no report is sent.
        assertEquals(1, t.hidReports.size());

        rxc.get().startKeyCapture(0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already been captured"));

        grid.performItemClick(null, 5, 0);
        // Clicking item 5 removes the binding, which leaves the HIDkey list empty and the grid
        // with 3 cells.
        assertEquals("", new PrefStore(h.app).getString("HIDkey"));
        assertEquals(3, grid.getAdapter().getCount());

        h.prefs("enableHID", false);
        rxc.get().startKeyCapture(1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HID mode must be enabled"));
        // With HID mode off, capture is refused before Settings2 is loaded.
        assertFalse(Settings2.getInstance().loaded);
    }

    @Test
    public void unmatchedCodesReachNetworkHostsAndCloudCodesRun() throws Exception {
        h.prefs("enableRX", true);
        h.prefs("enableCloud", true);
        Transceiver t = Transceiver.attach(h.app, "2.3", "0000BEF0");
        h.start(new Intent(h.app, IRService.class));
        try (Socket host = Harness.connect()) {
            // The wait gives the service time to accept the connection before the press is
            // forwarded.
            Harness.idle(100);
            Harness.press(t, 0);
            String line = Harness.read(host, "\r");
            // Each forwarded line is QSIRPULSE000 followed by a raw-code header with 0x15 pairs
            // and the heard values.
            assertEquals("QSIRPULSE000 0000 006d 0015 0000 " + Harness.heard(0) + "\r", line);
            // an invalid code to send, or one cut short, leaves receive running
            for (String bad : new String[]{"0000", "0000 006d 0002 0006 0020 0010 0010 0010 0010 0010 0010 0010 0010 0010"}) {
                h.command(new Intent().putExtra("sendir", true).putExtra("hexcode", bad));
                Harness.press(t, 0);
                assertEquals(line, Harness.read(host, "\r"));
            }
            // a lone end of code is too short to forward, and receive goes on
            t.receive();
            Harness.press(t, 0);
            // The same line arrives again, so the bare receive() did not stop forwarding.
            assertEquals(line, Harness.read(host, "\r"));

            // The same key saved as a cloud RX code runs in the cloud instead.
            String code = line.substring("QSIRPULSE".length() + 4, line.length() - 1);
            h.stop();
            new PrefStore(h.app).putList("rxcodes_0000BEF0", new ArrayList<>(Arrays.asList("Lights " + code)));
            h.prefs("enableCloud", true);
            // The service is restarted so that it starts with the saved rx code list.
            h.start(new Intent(h.app, IRService.class));
        }
        try (Socket host = Harness.connect()) {
            Harness.idle(100);
            Harness.press(t, 0);
            // A matching cloud code is sent to the host by name instead of as pulses.
            assertEquals("QSIRNCODE Lights\r", Harness.read(host, "\r"));
        }
    }
}
