/*
 * Tests irusbsink's code matching directly, and IRService's checks and conversion when it sends a
 * raw hex code. The last test checks that a key held down, repeated through an attached
 * Transceiver, sends fewer HID reports than it repeats.
 */
package com.brileno.irusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brileno.irusb.standin.Transceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Twelve values, enough to pass the length rule and compare the middle eight.
     */
    private static final String[] RECEIVED = "0100 0040 0040 0040 0040 00c0 0040 0040 0040 00c0 0040 0040".split(" ");

    @Test
    public void compareHexToleranceAndLength() {
        irusbsink sink = new irusbsink(h.app, false);
        String same = String.join(" ", RECEIVED);
        assertTrue(sink.CompareHex(RECEIVED, same, false));
        // the header of a stored code is skipped
        assertTrue(sink.CompareHex(RECEIVED, "0000 006d 0006 0000 " + same, false));
        // within 25% matches, beyond it does not
        assertTrue(sink.CompareHex(RECEIVED, same.replaceFirst("00c0", "00e0"), false));
        // 0x00c0 is 192. 0x00e0 (224) is within 25% of it, and 0x0110 (272) is not.
        assertFalse(sink.CompareHex(RECEIVED, same.replaceFirst("00c0", "0110"), false));
        // the first two and last two values are not compared
        assertTrue(sink.CompareHex(RECEIVED, "0900 " + same.substring(5, same.length() - 4) + "0900", false));
        // lengths may differ by two at most, and fewer than 10 values never match
        assertTrue(sink.CompareHex(RECEIVED, same + " 0040 0040", false));
        assertFalse(sink.CompareHex(RECEIVED, same + " 0040 0040 0040", false));
        String[] shortCode = Arrays.copyOf(RECEIVED, 9);
        assertFalse(sink.CompareHex(shortCode, String.join(" ", shortCode), false));

        // IsRpt is true only for a raw code (first value 0000) whose once count is zero and repeat
        // count is nonzero.
        assertTrue(sink.IsRpt("0000 006d 0000 0006 " + same));
        assertFalse(sink.IsRpt("0000 006d 0006 0000 " + same));
        assertFalse(sink.IsRpt("0100 006d 0000 0006 " + same));
    }

    private void sendir(String code) {
        h.command(new Intent().putExtra("sendir", true).putExtra("hexcode", code));
    }

    @Test
    public void sendIrChecksAndConvertsCodes() {
        Transceiver t = Transceiver.attach(h.app, "2.3", "0000D00D");
        h.start(new Intent(h.app, IRService.class));
        sendir("0000 006d 0003 0000 0020 0010 0010 0010 0010");                            // 10 values or fewer
        sendir("0100 006d 0006 0000 0020 0010 0010 0010 0010 0010 0010 0010 0010 0010");  // not a raw code
        sendir("0000 000a 0006 0000 0020 0010 0010 0010 0010 0010 0010 0010 0010 0010");  // carrier out of range
        sendir("0000 006d 0004 0003 0020 0010 0010 0010 0010 0010 0010 0010 0010 0010");  // no part over 4 pairs
        sendir("0000 006d 0002 0006 0020 0010 0010 0010 0010 0010 0010 0010 0010 0010");  // repeat part cut short
        // Every one of the five codes is rejected.
        assertTrue(t.emittedCodes.isEmpty());

        // the repeat part is sent twice after the once part; lengths clip at 4 and 4095
        sendir("0000 006d 0001 0005 0020 0010 0001 0010 0010 0010 0010 0010 0010 0010 1000 0010");
        // At carrier 006d, 0x20 becomes 39 and 0x10 becomes 19. 0001 is raised to 4 and 0x1000 is
        // cut to 4095. The result is 2 once values plus 2 copies of 10 repeat values, 22 in all.
        assertArrayEquals(new int[]{39, 19, 4, 19, 19, 19, 19, 19, 19, 19, 4095, 19, 4, 19, 19, 19, 19, 19, 19, 19, 4095, 19},
                t.emittedCodes.get(0));
    }

    @Test
    public void heldKeysAreThinnedToEveryTenthRepeat() {
        h.prefs("enableHID", true);
        new PrefStore(h.app).putList("HIDkey", new ArrayList<>(Arrays.asList("Home 2 02 23")));
        new PrefStore(h.app).putList("HIDhexcode", new ArrayList<>(Arrays.asList("0000 006d 0015 0000 " + Harness.heard(0))));
        Transceiver t = Transceiver.attach(h.app, "2.3", "0000D00E");
        h.start(new Intent(h.app, IRService.class));
        for (int i = 0; i < 12; i++) {
            // Each received code matches the stored HIDhexcode that is bound to Home.
            t.receive(Harness.pulses(0));
            Harness.idle(20);
        }
        Harness.idle(1000);
        // The twelve receptions, 20 ms apart, produce only 4 reports after the final wait.
        assertEquals(4, t.hidReports.size());
    }
}
