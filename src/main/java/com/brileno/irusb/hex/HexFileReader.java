/*
 * Parses Intel HEX text line by line. Each record is decoded and checksum-checked, and address
 * records set a base that is added to later data offsets. Data records go to the listener at base
 * plus offset, and parsing stops at the end-of-file record, which finish checks for. The
 * constructor marks the stream so that a caller can reset it and parse again with another
 * listener.
 */
package com.brileno.irusb.hex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads Intel HEX records from a stream and hands each data record to a listener at its full
 * address. The stream can be parsed again after it is reset.
 */
public class HexFileReader {
    private final InputStream in;
    /**
     * Set by type 3 or 5 records and never cleared between parses; it stays 0 if no such record
     * was seen.
     */
    private long startAddress;
    private boolean ended;

    public HexFileReader(InputStream in) {
        this.in = in;
        if (in.markSupported())
            in.mark(Integer.MAX_VALUE);
    }

    public void parse(HexListener listener) throws IOException, HexFormatException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        long base = 0;
        ended = false;
        String line;
        int number = 0;
        while (!ended && (line = reader.readLine()) != null) {
            number++;
            line = line.trim();
            if (line.isEmpty())
                continue;
            byte[] record = decode(line, number);
            int length = record[0] & 0xff;
            int offset = ((record[1] & 0xff) << 8) | (record[2] & 0xff);
            long value = 0;
            // The first four data bytes at most, read big-endian: data 00 01 gives 1. Only types 2
            // to 5 use this value.
            for (int i = 0; i < length && i < 4; i++)
                value = (value << 8) | (record[4 + i] & 0xff);
            switch (record[3]) {
                case 0:
                    byte[] bytes = new byte[length];
                    System.arraycopy(record, 4, bytes, 0, length);
                    listener.data(base + offset, bytes);
                    break;
                case 1:
                    ended = true;
                    break;
                case 2:
                    // Segment address: the value times 16, so 0x0080 gives a base of 0x800.
                    base = value << 4;
                    break;
                case 3:
                    // Segment and offset: 0x00100020 gives 0x10 * 16 + 0x20 = 0x120.
                    startAddress = ((value >> 16) << 4) + (value & 0xffff);
                    break;
                case 4:
                    // Linear address: the upper 16 bits, so 0x0001 gives a base of 0x10000.
                    base = value << 16;
                    break;
                case 5:
                    startAddress = value;
                    break;
                default:
                    throw new HexFormatException("Line " + number + ": unknown record type " + record[3]);
            }
        }
    }

    /** Throws if the last parse ended without an end-of-file record. */
    public void finish() throws HexFormatException {
        if (!ended)
            throw new HexFormatException("No end-of-file record");
    }

    public long getStartAddress() {
        return startAddress;
    }

    private static byte[] decode(String line, int number) throws HexFormatException {
        // A record needs at least 11 characters: the colon, then five bytes for length, address,
        // type and checksum. An odd length leaves whole digit pairs after the colon.
        if (line.charAt(0) != ':' || line.length() < 11 || (line.length() % 2) == 0)
            throw new HexFormatException("Line " + number + ": not a record");
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            int hi = Character.digit(line.charAt(1 + 2 * i), 16);
            int lo = Character.digit(line.charAt(2 + 2 * i), 16);
            if (hi < 0 || lo < 0)
                throw new HexFormatException("Line " + number + ": bad digit");
            record[i] = (byte) ((hi << 4) | lo);
            sum += record[i];
        }
        if ((record[0] & 0xff) + 5 != record.length)
            throw new HexFormatException("Line " + number + ": length mismatch");
        // All bytes, checksum included, must sum to 0 modulo 256. For :020800000102F3,
        // 0x02+0x08+0x01+0x02 = 0x0D, and 0x0D+0xF3 = 0x100.
        if ((sum & 0xff) != 0)
            throw new HexFormatException("Line " + number + ": bad checksum");
        return record;
    }
}
