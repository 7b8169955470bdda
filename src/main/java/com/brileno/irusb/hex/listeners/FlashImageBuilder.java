package com.brileno.irusb.hex.listeners;

import com.brileno.irusb.hex.HexListener;
import com.brileno.irusb.hex.MemoryImage;

import java.util.Arrays;

/**
 * Second pass: lays the data into the bytes to flash, index 0 standing for the image's lower
 * bound; data outside the bounds is left out. Gaps read as erased flash (0xFF) when padErased is
 * set, as 0 otherwise.
 */
public class FlashImageBuilder implements HexListener {
    private final MemoryImage image;
    private final byte[] flash;

    public FlashImageBuilder(MemoryImage image, boolean padErased) {
        this.image = image;
        // The size is fixed here from the bounds. Changing them afterwards would misplace data or
        // index past the array.
        this.flash = new byte[(int) (image.getEnd() - image.getLowerBound())];
        Arrays.fill(flash, padErased ? (byte) 0xff : 0);
    }

    @Override
    public void data(long address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            long at = address + i;
            // Each byte is checked on its own, so a record that straddles a bound is cut at it.
            if (at >= image.getLowerBound() && at < image.getEnd())
                flash[(int) (at - image.getLowerBound())] = bytes[i];
        }
    }

    public byte[] getFlashBytes() {
        return flash;
    }
}
