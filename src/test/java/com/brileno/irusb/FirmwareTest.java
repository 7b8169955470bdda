/*
 * Checks the firmware path. IRService sends an attached device into its bootloader, the bootloader
 * device is then flashed from the bundled HEX image, and a failed parse leaves flash untouched.
 * The hex tests run HexFileReader twice over one marked stream: first to collect segments, then to
 * build the flash bytes within set bounds.
 */
package com.brileno.irusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;

import com.brileno.irusb.hex.HexFileReader;
import com.brileno.irusb.hex.HexFormatException;
import com.brileno.irusb.hex.MemoryImage;
import com.brileno.irusb.hex.listeners.FlashImageBuilder;
import com.brileno.irusb.hex.listeners.SegmentCollector;
import com.brileno.irusb.standin.Transceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.stop();
    }

    /** The placeholder image in res/raw/irusb: 80 bytes at 0x0800. */
    private static byte[] image() {
        // The bytes are i*7+3, giving 3, 10, 17 and so on, and the flashed range must match them.
        byte[] image = new byte[80];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 7 + 3);
        return image;
    }

    @Test
    public void updateSendsDevicesToTheBootloaderWhichIsThenProgrammed() {
        Transceiver app = Transceiver.attach(h.app, "2.3", "0000F00D");
        h.start(new Intent(h.app, IRService.class));
        h.command(new Intent().putExtra("updatefw", true));
        assertEquals(0x24, app.mode);

        app.unplug(h.app);
        Transceiver boot = Transceiver.attachBootloader(h.app);
        // USBReceiver is given the attach broadcast directly, and the service intent it starts is
        // delivered by hand.
        new USBReceiver().onReceive(h.app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, boot.device));
        h.command(shadowOf(h.app).getNextStartedService());
        // The range 0x0800 to 0x0850 holds the 80 image bytes, and the device must also be reset
        // after programming.
        assertArrayEquals(image(), Arrays.copyOfRange(boot.flash, 0x0800, 0x0850));
        assertTrue(boot.resetDone);

        Transceiver found = Transceiver.attachBootloader(h.app);
        // A bootloader that is already present is programmed through discover as well.
        h.command(new Intent().putExtra("discover", true));
        assertArrayEquals(image(), Arrays.copyOfRange(found.flash, 0x0800, 0x0850));
    }

    @Test
    public void aFailedParseStopsProgramming() {
        Transceiver boot = Transceiver.attachBootloader(h.app);
        // Every raw resource this context opens is the bad record. Its bytes sum to 0x0D + 0xF4 =
        // 0x101, so the checksum fails.
        Context badImage = new ContextWrapper(h.app) {
            @Override
            public Resources getResources() {
                Resources real = h.app.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return stream(":020800000102F4\n:00000001FF\n");
                    }
                };
            }
        };
        FirmwareUpdater updater = new FirmwareUpdater(badImage, boot.device);
        assertFalse(new IrBootloader(updater).programDevice());
        // Address 0x0800 still reads 0xff and no reset happened, so nothing was written.
        assertEquals((byte) 0xff, boot.flash[0x0800]);
        assertFalse(boot.resetDone);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Builds flash bytes in two passes: segments first, then the image between lower and upper,
     * with gaps padded 0xff.
     */
    private static byte[] flash(String hex, long lower, long upper) throws Exception {
        InputStream in = stream(hex);
        HexFileReader reader = new HexFileReader(in);
        SegmentCollector segments = new SegmentCollector();
        reader.parse(segments);
        reader.finish();
        // The reset works because HexFileReader marked the ByteArrayInputStream at construction,
        // so the second parse starts from the top.
        in.reset();
        MemoryImage image = segments.toMemoryImage();
        image.setLowerBound(lower);
        image.setUpperBound(upper);
        FlashImageBuilder builder = new FlashImageBuilder(image, true);
        reader.parse(builder);
        return builder.getFlashBytes();
    }

    @Test
    public void hexRecordsAddressesBoundsAndStart() throws Exception {
        // two records with a gap: the gap reads erased
        assertArrayEquals(new byte[]{1, 2, (byte) 0xff, 3}, flash(":020800000102F3\n:0108030003F1\n:00000001FF\n", 0x0800, 0x7F00));
        // an extended linear address moves the data out of the bounds
        assertEquals(0, flash(":020000040001F9\n:020800000102F3\n:00000001FF\n", 0x0800, 0x7F00).length);
        // an extended segment address adds its value times 16
        assertArrayEquals(new byte[]{1, 2}, flash(":0200000200807C\n:020000000102FB\n:00000001FF\n", 0x0800, 0x7F00));
        // data past the upper bound is left out
        assertArrayEquals(new byte[]{1}, flash(":020800000102F3\n:00000001FF\n", 0x0800, 0x0801));

        // Type 5 data 0x00000800 is taken as the start address unchanged.
        HexFileReader reader = new HexFileReader(stream(":0400000500000800EF\n:00000001FF\n"));
        reader.parse(new SegmentCollector());
        assertEquals(0x0800, reader.getStartAddress());
        // Type 3 combines segment 0x0010 and offset 0x0020 into 0x120.
        reader = new HexFileReader(stream(":0400000300100020C9\n:00000001FF\n"));
        reader.parse(new SegmentCollector());
        assertEquals(0x0120, reader.getStartAddress());
    }

    @Test
    public void malformedRecordsAreRefused() throws Exception {
        // The first record fails the checksum and the second lacks the colon. The third sums to
        // 0xFE, and the fourth has the digit G. The last is valid but has no end-of-file record.
        for (String bad : new String[]{":020800000102F4\n", "020800000102F3\n", ":03080000010200F0\n", ":02080000010GF3\n", ":020800000102F3\n"}) {
            HexFileReader reader = new HexFileReader(stream(bad));
            try {
                reader.parse(new SegmentCollector());
                // finish is needed to catch the last case, which parses without error.
                reader.finish();
                fail(bad);
            } catch (HexFormatException expected) {
            }
        }
    }
}
