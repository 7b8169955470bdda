/*
 * Tests IRService's network side. setUp attaches a Transceiver with id 0000C0DE, which records
 * every IR code and HID report it is given. The service is started through Harness, a socket is
 * connected, and each command's reply is checked along with what the transceiver recorded. The
 * tests cover the Q-prefixed commands and their parsing limits, a second command set enabled by
 * the enableGC preference, and the UDP beacon. The three TX codes stored in setUp are what
 * QSIRCODE looks up by index and QSIRNCODE looks up by name.
 */
package com.brileno.irusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.brileno.irusb.standin.Transceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Harness h = new Harness();
    private Transceiver t;

    @Before
    public void setUp() {
        // The transceiver is attached before each test starts the service, so the service finds it
        // when it starts.
        t = Transceiver.attach(h.app, "2.3", "0000C0DE");
        // Each entry is "name code": index 0 is Power, 1 is VolumeUp and 2 is Menu.
        new PrefStore(h.app).putList("txcodes_0000C0DE", new ArrayList<>(Arrays.asList(
                "Power " + Harness.TX_CODE, "VolumeUp " + Harness.TX_CODE, "Menu " + Harness.TX_CODE)));
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void qsCommandsAnswerAndDriveTheTransceiver() throws Exception {
        h.start(new Intent(h.app, IRService.class));
        try (Socket s = Harness.connect()) {
            // Harness.ask reads until the given ending. The reply echoes the command, then OK, the
            // app's version line, and the transceiver's version and id.
            assertEquals("QSTATVER\rOK\rIrUSB 2.2.1\r2.3 0000C0DE\r", Harness.ask(s, "QSTATVER", "C0DE\r"));
            assertEquals("OK\r", Harness.ask(s, "QSIRPULSE id=0000C0DE r=02 " + Harness.TX_CODE, "\r"));
            assertEquals(2, t.emittedCodes.size());
            // r=02 sends the code twice, and each copy is the TX_PULSES array.
            assertArrayEquals(Harness.TX_PULSES, t.emittedCodes.get(1));
            Harness.ask(s, "QSIRCODE000", "OK\r");
            Harness.ask(s, "QDIRCODE001 r=02", "OK\r");
            Harness.ask(s, "QSIRNCODE menu", "OK\r");
            // Count: 2 codes, then 1 for index 0, 2 for index 1 with r=02, and 1 for "menu". The
            // name matches the stored "Menu" regardless of case.
            assertEquals(6, t.emittedCodes.size());
            Harness.ask(s, "QSIRNCODE id=0000C0DE r=02 menu", "OK\r");
            assertEquals(8, t.emittedCodes.size());

            // The digits after QHIDCODE become report 'P',1,0,40, and the command is echoed before
            // OK.
            assertEquals("QHIDCODE1000040\rOK\r", Harness.ask(s, "QHIDCODE1000040", "OK\r"));
            Harness.ask(s, "QHIDVS", "OK\r");
            assertArrayEquals(new byte[]{'P', 1, 0, 40}, t.hidReports.get(0));
            assertArrayEquals(new byte[]{'P', 2, 2, 0x21}, t.hidReports.get(1));
            PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean("eulaAccepted", true).commit();
            Harness.ask(s, "QHIDTS ax", "OK\r");
            assertArrayEquals(new byte[]{'P', 1, 0, 4}, t.hidReports.get(3));
            // Reports 3 and 4 carry the HID usage codes for 'a' (4) and 'x' (0x1b), typed from the
            // text after QHIDTS.
            assertArrayEquals(new byte[]{'P', 1, 0, 0x1b}, t.hidReports.get(4));
            assertArrayEquals(new byte[]{'P', 2, 0, 0x41}, t.hidReports.get(t.hidReports.size() - 1));

            assertEquals("QGETPLAY\rOK\r0\r", Harness.ask(s, "QGETPLAY", "0\r"));
            shadowOf((PowerManager) h.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
            int before = t.hidReports.size();
            Harness.ask(s, "QWAKE", "OK\r");
            // While the screen is not interactive, QWAKE sends report 'P',2,2,0x23 as its first
            // report.
            assertArrayEquals(new byte[]{'P', 2, 2, 0x23}, t.hidReports.get(before));

            shadowOf(h.app).clearNextStartedActivities();
            Harness.ask(s, "QLAUNCH intent:#Intent;component=com.brileno.irusb/.CloudActivity;end", "OK\r");
            // An intent: URI that names a component starts nothing.
            assertNull(shadowOf(h.app).getNextStartedActivity());
            Harness.ask(s, "QLAUNCH https://example.com/show", "OK\r");
            // A plain URL starts a VIEW of that URL.
            assertEquals("https://example.com/show", shadowOf(h.app).getNextStartedActivity().getDataString());

            assertEquals("QRESTART\rOK\r", Harness.ask(s, "QRESTART", "OK\r"));
            // An unknown command is answered with NAK and no echo.
            assertEquals("NAK\r", Harness.ask(s, "QBOGUS", "\r"));
            Harness.ask(s, "QUPDATEFW", "OK\r");
            // QUPDATEFW asks the transceiver to enter its bootloader.
            assertTrue(t.bootloaderRequested);
            // with no device open, QHIDVS and QSTATVER each find the attached one again
            int reports = t.hidReports.size();
            Harness.ask(s, "QHIDVS", "OK\r");
            assertEquals(reports + 1, t.hidReports.size());
            Harness.ask(s, "QUPDATEFW", "OK\r");
            assertEquals("QSTATVER\rOK\rIrUSB 2.2.1\r2.3 0000C0DE\r", Harness.ask(s, "QSTATVER", "C0DE\r"));
        }
    }

    @Test
    public void qsParsingRules() throws Exception {
        // A second device's Power code, with one value changed from 0040 to 0020, so that its
        // pulses differ from the first device's.
        new PrefStore(h.app).putList("txcodes_0000C0DF", new ArrayList<>(Arrays.asList("Power " + Harness.TX_CODE.replace(" 0040", " 0020"))));
        h.start(new Intent(h.app, IRService.class));
        try (Socket s = Harness.connect()) {
            // r= is clamped to 1..5
            Harness.ask(s, "QSIRPULSE r=09 " + Harness.TX_CODE, "OK\r");
            assertEquals(5, t.emittedCodes.size());
            // another device's id sends nothing
            Harness.ask(s, "QSIRPULSE id=0000FFFF " + Harness.TX_CODE, "OK\r");
            // Index 99 is past the end of the three stored codes, so nothing is sent.
            Harness.ask(s, "QSIRCODE099", "OK\r");
            Harness.ask(s, "QSIRNCODE id=0000FFFF power", "OK\r");
            assertEquals(5, t.emittedCodes.size());
            // while more commands wait, a code equal to the last one sent to that device is skipped
            String pulse = "QSIRPULSE id=0000C0DE " + Harness.TX_CODE + "\r";
            Harness.send(s, pulse + pulse + pulse);
            // All three replies arrive, but only two of the three codes reach the transceiver (5
            // to 7).
            Harness.read(s, "OK\rOK\rOK\r");
            assertEquals(7, t.emittedCodes.size());
            // each device skips a queued repeat of its own last code, whatever another device sent
            Transceiver second = Transceiver.attach(h.app, "2.3", "0000C0DF");
            h.command(new Intent().putExtra("discover", true));
            // discover finds the second transceiver and getver learns its id, so QSIRNCODE can
            // address both devices.
            h.command(new Intent().putExtra("getver", true));
            Harness.send(s, "QSIRNCODE power\rQSIRNCODE power\rQSIRNCODE power\r");
            Harness.read(s, "OK\rQSIRNCODE power\rOK\rQSIRNCODE power\rOK\r");
            // The replies interleave echoes of the queued commands. The second device gets 2 of
            // the 3 Power codes.
            assertEquals(2, second.emittedCodes.size());
            // a short QHIDCODE is answered but sends nothing
            Harness.ask(s, "QHIDCODE100", "OK\r");
            assertTrue(t.hidReports.isEmpty());
        }
    }

    @Test
    public void gcModeCommands() throws Exception {
        // enableGC switches the socket to the comma-separated command set used in this test.
        h.prefs("enableGC", true);
        h.start(new Intent(h.app, IRService.class));
        try (Socket s = Harness.connect()) {
            // The module list names a WIFI module 0 and an IR module 1.
            assertEquals("device,0,0 WIFI\rdevice,1,1,IR\rendlistdevices\r", Harness.ask(s, "getdevices", "endlistdevices\r"));
            assertEquals("version,0,1.0\r", Harness.ask(s, "getversion", "\r"));
            assertTrue(Harness.ask(s, "get_NET,0:1", "\r").startsWith("NET,0:1,LOCKED,DHCP,"));
            assertEquals("IR,1:3,IR_BLASTER\r", Harness.ask(s, "get_IR,1:3", "\r"));
            assertEquals("stopir,1:1\r", Harness.ask(s, "stopir,1:1", "\r"));
            // Fields: module:port, id 7, 38000 Hz, repeat 2, offset 1, then on/off counts. The
            // reply returns id 7, and two codes are sent.
            assertEquals("completeir,1:1,7\r", Harness.ask(s, "sendir,1:1,7,38000,2,1,100,50,100,50,100,400", "\r"));
            assertEquals(2, t.emittedCodes.size());
            // Every count is converted with the same factor at 38000 Hz: 100 becomes 123, 50
            // becomes 61, and 400 becomes 493.
            assertArrayEquals(new int[]{123, 61, 123, 61, 123, 493}, t.emittedCodes.get(0));
            // clamps: repeat at most 4, frequency 35000..45000, pulses at least 4
            Harness.ask(s, "sendir,1:1,7,90000,9,1,1,50", "\r");
            assertEquals(6, t.emittedCodes.size());
            // Repeat 9 becomes 4, so 2+4 gives 6 codes. 90000 Hz becomes 45000, and the count 1 is
            // raised to 4 while 50 becomes 52.
            assertArrayEquals(new int[]{4, 52}, t.emittedCodes.get(5));
            // Any command outside the set gets ERR_01.
            assertEquals("unknowncommand,ERR_01\r", Harness.ask(s, "blink", "\r"));
        }
    }

    @Test
    public void beaconNamesTheDevice() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(9131, InetAddress.getByName("127.0.0.1"))) {
            // The port is bound before the service starts so the beacon can't arrive unheard, and
            // the 5 s timeout makes the test fail instead of hang.
            udp.setSoTimeout(5000);
            h.start(new Intent(h.app, IRService.class));
            h.command(new Intent().putExtra("sendid", true));
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            udp.receive(packet);
            String beacon = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            assertTrue(beacon, beacon.matches("AMXB<-UUID=[0-9A-F]*><-SDKClass=Utility><-Config-URL=http://[0-9.]*><-Status=Ready>\r"));
            // The UUID is the device name from Settings2 without its "BrileNo-IrUSB-" prefix.
            assertTrue(beacon, beacon.contains("UUID=" + Settings2.getInstance().name.substring("BrileNo-IrUSB-".length()) + ">"));
        }
    }
}
