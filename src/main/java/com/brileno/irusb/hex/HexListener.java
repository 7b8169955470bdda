package com.brileno.irusb.hex;

/**
 * Hears each data record of an Intel HEX file at its full address.
 */
public interface HexListener {
    /**
     * Called once per data record, in file order, with the base already added. bytes may be empty.
     */
    void data(long address, byte[] bytes);
}
