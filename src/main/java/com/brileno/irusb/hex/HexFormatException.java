package com.brileno.irusb.hex;

/**
 * A record of an Intel HEX file that is malformed: bad start code, length, digits or checksum.
 */
public class HexFormatException extends Exception {
    public HexFormatException(String message) {
        super(message);
    }
}
