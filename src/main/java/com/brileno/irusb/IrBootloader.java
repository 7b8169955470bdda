/*
 * Programs the device's flash through 64-byte request frames. loadHexFile turns the bundled hex
 * resource into a flat byte image, erase clears flash with two commands, writeFlash sends the
 * image in 32-byte chunks, and verify sends each chunk again and checks that the reply carries the
 * same bytes. Each request is a SetReport control transfer, answered by an interrupt read whose
 * byte 1 must echo the request's sequence number. Every command shares txBuffer, rxBuffer and
 * sequence, so calls must not overlap.
 */
package com.brileno.irusb;

import android.util.Log;

import com.brileno.irusb.hex.HexFileReader;
import com.brileno.irusb.hex.HexFormatException;
import com.brileno.irusb.hex.MemoryImage;
import com.brileno.irusb.hex.listeners.FlashImageBuilder;
import com.brileno.irusb.hex.listeners.SegmentCollector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IrBootloader {
    private byte[] firmware;
    /**
     * Request layout: byte 0 is the command, byte 1 the sequence, bytes 2-3 the address (low byte,
     * then high), byte 5 the length, and the payload starts at byte 6.
     */
    private byte[] txBuffer = new byte[64];
    private byte[] rxBuffer = new byte[64];
    /**
     * Incremented before each erase, write and verify request. As a byte it wraps from 127 to
     * -128, and the echo check still matches because both sides are bytes.
     */
    private byte sequence = 0;
    public FirmwareUpdater device;

    public IrBootloader(FirmwareUpdater device) {
        this.device = device;
    }

    /**
     * Sends two erase requests and stops at the first one that transact cannot complete. Read low
     * byte first, the first uses address 0x0800 with byte 5 set to 0xE0, and the second uses
     * 0x4000 with 0xF0.
     */
    public boolean erase(){
        Log.d("IRBOOT", "Erase starting");

        // Erase runs in two stages

        Arrays.fill(txBuffer, (byte) 0);
        txBuffer[0] = 3; //This is the erase flash command
        txBuffer[1] = ++sequence;
        txBuffer[2] = 0; // Start address
        txBuffer[3] = 8; // Start address
        txBuffer[5] = (byte) 0xE0;


        if (!transact(txBuffer, rxBuffer)){
            Log.e("IRBOOT", "Erase failed!");
            return false;
        }

        Log.d("IRBOOT", "Erase 2nd stage");

        Arrays.fill(txBuffer, (byte) 0);

        txBuffer[0] = 3; //This is the erase flash command
        txBuffer[1] = ++sequence;
        txBuffer[2] = 0; // Start address
        txBuffer[3] = 64; // Start address
        txBuffer[5] = (byte) 0xF0;


        if (!transact(txBuffer, rxBuffer)){
            Log.e("IRBOOT", "Erase failed!");
            return false;
        }
        Log.d("IRBOOT", "Erase complete");
        return true;
    }


    /**
     * Parses the raw resource twice. The first pass collects segments into a memory image bounded
     * at 0x0800 and 0x7F00; the second fills a FlashImageBuilder over that image. Format or I/O
     * errors return false, and firmware is left unchanged.
     */
    public boolean loadHexFile(){
        try (InputStream ins = device.context.getResources().openRawResource(R.raw.irusb)) {
            HexFileReader reader = new HexFileReader(ins);
            SegmentCollector segs = new SegmentCollector();
            reader.parse(segs);
            reader.finish();

            // Rewind the stream for the second pass
            ins.reset();

            MemoryImage image = segs.toMemoryImage();
            image.setLowerBound(0x0800L);
            image.setUpperBound(0x7F00L);

            FlashImageBuilder t = new FlashImageBuilder(image, true);
            reader.parse(t);
            reader.finish();

            Log.d("IRBOOT", String.format("Program start address 0x%08X\r\n", reader.getStartAddress()));
            Log.d("IRBOOT", String.format("Memory regions: %s", segs.describeRegions()));
            Log.d("IRBOOT", String.format("Written output: %s", image));
            // writeFlash and verify treat index 0 of this array as flash address 0x0800.
            this.firmware =t.getFlashBytes();
            Log.d("IRBOOT", String.format("Flash array size: %d", this.firmware.length));
        } catch (HexFormatException e){
            Log.d("Hex", "Failed to load hex file");
            return false;
        } catch (IOException e) {
            Log.d("Hex", "Failed to load hex file");
            return false;
        }
        return true;
    }

    /**
     * Uses sendCommand alone, so no reply is read and no sequence number is used up.
     */
    public boolean sendReset(){
        Arrays.fill(txBuffer, (byte) 0);
        txBuffer[0] = 5; //This is the reset command

        Log.d("IRBOOT", "Sending reset");
        return sendCommand(txBuffer);
    }


    /**
     * Flash is not touched if parsing fails. After one erase, write plus verify is tried up to 10
     * times, and each try rewrites the whole image. A reset is sent after the first verify that
     * passes.
     */
    public boolean programDevice(){
        if (!loadHexFile()) {
            Log.e("IRBOOT", "Parse failed");
            return false;
        }
        if (!erase()) {
            Log.e("IRBOOT", "Erase failed");
            return false;
        }

        for (int i=0;i<10;i++) {
            boolean write = writeFlash();
            if (!write) continue;
            boolean verify = verify();
            if (!verify) continue;
            sendReset();
            return true;
        }

        Log.e("IRBOOT", "Operation failed");
        return false;
    }


    /**
     * Any byte count other than the buffer length, including a negative error, returns false.
     */
    public boolean sendCommand(byte[] txXferBuffer){
        int written = device.controlTransfer(
                0x21, //requestType - host to device
                0x09, //request 0x09 SetReport
                0x00, //value
                0x00,
                txXferBuffer
        );

        if (written!=txXferBuffer.length) {
            Log.e("IRBOOT", "Command did not write all bytes " + written);
            return false;
        }
        return true;
    }

    /**
     * Makes up to 10 attempts, each resending the same frame with the same sequence number. An
     * attempt succeeds only if the read returns exactly rx length bytes within 5000 ms and byte 1
     * echoes the request. A read error comes back from bulkRead as 0 and counts as a short read.
     */
    public boolean transact(byte[] txXferBuffer, byte[] rxXferBuffer){

        for (int i=0;i<10;i++) { //for retries

            boolean success = sendCommand(txXferBuffer);
            if (!success) continue;

            int readResult = device.bulkRead(rxXferBuffer, 5000);

            if (readResult != rxXferBuffer.length) {
                Log.d("IRBOOT", "Read length mismatch " + readResult);
                continue;
            }

            // Check seq
            if (rxXferBuffer[1] != txXferBuffer[1]) {
                Log.d("IRBOOT", "Echo mismatch " + rxXferBuffer[1] + " " + txXferBuffer[1]);
                continue;
            }
            return true;
        }

        Log.e("IRBOOT", "Transaction failed");
        return false;
    }

    /**
     * Walks the image in 32-byte steps from 0x0800. Each chunk gets 3 attempts, and each attempt
     * takes a new sequence number. A transact failure ends verification at once; a mismatch on the
     * third attempt fails it. Example: 70 bytes gives chunks at 0x0800, 0x0820 and 0x0840, the
     * last compared over 6 bytes, and remaining goes 70, 38, 6, -26.
     */
    public boolean verify(){
        Log.d("IRBOOT", "Verify start");
        int remaining = firmware.length;
        int address = 0x0800;

        while (remaining > 0) {

            for (int i=0;i<3;i++) { //for retries
                int wrote = 32;
                Arrays.fill(txBuffer, (byte) 0);
                Arrays.fill(rxBuffer, (byte) 0);

                txBuffer[0] = 1; //This is the verify command
                txBuffer[1] = ++sequence;

                // Send the address of the data to check
                txBuffer[2] = (byte) (address & 0xff);
                // For address 0x0820, bytes 2 and 3 become 0x20 and 0x08.
                txBuffer[3] = (byte) ((address >> 8) & 0xff);

                // Append the expected data and send it to the usb device
                if (remaining >= 32) {
                    // The firmware offset is the flash address minus the 0x0800 base.
                    System.arraycopy(this.firmware, address - 0x0800, txBuffer, 6, 32); // Copy 32 bytes over
                    txBuffer[5] = 32; //Amount of data
                } else {
                    System.arraycopy(this.firmware, address - 0x0800, txBuffer, 6, remaining); // Copy rest of data over
                    txBuffer[5] = 32; //Amount of data
                    wrote = remaining;
                }

                boolean success = transact(txBuffer, rxBuffer);
                if (!success) {
                    Log.e("IRBOOT", "Verify failed!!");
                    return false;
                }

                boolean mismatch = false;
                // Only the bytes taken from firmware are compared, not the zero padding after a
                // short final chunk.
                for (int m = 6; m<wrote+6;m++){
                    if (txBuffer[m] != rxBuffer[m]) {
                        Log.e("IRBOOT", String.format("Mismatch at %x, %x, wrote %x, read %x",address, m,txBuffer[m], rxBuffer[m]));
                        mismatch = true;
                    }
                }

                if (!mismatch) {
                    remaining -= 32;
                    address += 32;
                    break;
                } else if (i==2) {
                    Log.e("IRBOOT", String.format("Verify failed at %x",address));
                    return false;
                }

            }

        }

        Log.d("IRBOOT", "Verify complete");
        return true;
    }


    /**
     * Sends the image as command 2 frames starting at 0x0800, each with the next sequence number.
     * A short last chunk is padded with zeros left by the fill. Example: 70 bytes goes out as 32
     * bytes at 0x0800, 32 at 0x0820 and 6 at 0x0840. Any chunk that transact cannot complete
     * aborts the write.
     */
    public boolean writeFlash(){
        Log.d("IRBOOT", "Flash write start");
        int remaining = firmware.length;
        int address = 0x0800;

        while (remaining > 0) {

            Arrays.fill(txBuffer, (byte) 0);

            txBuffer[0] = 2; //This is the write data command
            txBuffer[1] = ++sequence;

            // Then start address
            txBuffer[2] = (byte) (address & 0xff);
            txBuffer[3] = (byte) ((address >> 8) & 0xff);

            // Append the data to write and send it to the usb device
            if (remaining >= 32) {
                System.arraycopy(this.firmware, address - 0x0800, txBuffer, 6, 32); // Copy 32 bytes over
                txBuffer[5] = 32; //Amount of data written
                remaining -= 32;
                address += 32;
            } else {
                System.arraycopy(this.firmware, address - 0x0800, txBuffer, 6, remaining); // Copy rest of data over
                txBuffer[5] = 32; //Amount of data written
                // Setting -1 ends the loop once this final chunk is sent.
                remaining = -1;
            }

            boolean success = transact(txBuffer, rxBuffer);
            if (!success) {
                Log.e("IRBOOT", "Flash write failed!!");
                return false;
            }
        }

        Log.d("IRBOOT", "Flash write complete");
        return true;
    }
}
