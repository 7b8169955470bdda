/*
 * As a first pass over a HEX file, gathers the half-open address ranges that data records cover.
 * Each record widens the first stored range it overlaps or touches, and toMemoryImage then spans
 * all the ranges.
 */
package com.brileno.irusb.hex.listeners;

import com.brileno.irusb.hex.HexListener;
import com.brileno.irusb.hex.MemoryImage;

import java.util.ArrayList;
import java.util.List;

/**
 * First pass: collects the address ranges that the data records cover, joining adjacent ones.
 */
public class SegmentCollector implements HexListener {
    private final List<long[]> regions = new ArrayList<>();

    @Override
    public void data(long address, byte[] bytes) {
        if (bytes.length == 0)
            return;
        long end = address + bytes.length;
        for (long[] region : regions) {
            // Touching counts: [0x800, 0x802) absorbs a record at 0x802, while a record at 0x803
            // starts a new range.
            if (address <= region[1] && end >= region[0]) {
                region[0] = Math.min(region[0], address);
                region[1] = Math.max(region[1], end);
                return;
            }
        }
        regions.add(new long[]{address, end});
    }

    public MemoryImage toMemoryImage() {
        long low = Long.MAX_VALUE;
        long high = -1;
        for (long[] region : regions) {
            low = Math.min(low, region[0]);
            high = Math.max(high, region[1] - 1);
        }
        // With no data, MemoryImage(0, -1) gets an upper bound of 0. Its getEnd then returns the
        // lower bound for any non-negative bound, so the flash image is empty.
        return regions.isEmpty() ? new MemoryImage(0, -1) : new MemoryImage(low, high);
    }

    public String describeRegions() {
        StringBuilder text = new StringBuilder();
        for (long[] region : regions)
            text.append(String.format("%s0x%08X-0x%08X", text.length() > 0 ? ", " : "", region[0], region[1] - 1));
        return text.toString();
    }
}
