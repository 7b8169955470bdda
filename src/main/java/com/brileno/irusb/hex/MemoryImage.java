package com.brileno.irusb.hex;

/**
 * The address range that a HEX file's data covers, and the bounds that a flash image keeps of it.
 */
public class MemoryImage {
    private final long lowestAddress;
    private final long highestAddress;
    private long lowerBound;
    private long upperBound;

    public MemoryImage(long lowestAddress, long highestAddress) {
        this.lowestAddress = lowestAddress;
        this.highestAddress = highestAddress;
        this.lowerBound = lowestAddress;
        // The upper bound is exclusive. An empty image (0, -1) gets bounds of 0 and 0.
        this.upperBound = highestAddress + 1;
    }

    /** First address kept; index 0 of the flash bytes stands for it. */
    public void setLowerBound(long lowerBound) {
        this.lowerBound = lowerBound;
    }

    /** First address past the kept range. */
    public void setUpperBound(long upperBound) {
        this.upperBound = upperBound;
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public long getUpperBound() {
        return upperBound;
    }

    /** One past the last data address that the bounds keep, or the lower bound if none. */
    public long getEnd() {
        // Data that misses the bounds gives an empty span. For example, data at 0x10800 with
        // bounds 0x0800–0x7F00 gives an end of 0x0800 and a flash length of 0.
        if (lowestAddress >= upperBound || highestAddress < lowerBound)
            return lowerBound;
        return Math.min(highestAddress + 1, upperBound);
    }

    @Override
    public String toString() {
        return String.format("data 0x%08X-0x%08X, kept 0x%08X-0x%08X", lowestAddress, highestAddress,
                lowerBound, getEnd() - 1);
    }
}
