/*
 * Manages USB infrared transceivers. It finds and opens them, polls each one on a 20 ms timer for
 * received pulse data, and sends IR codes, HID reports and firmware-update requests to them.
 * Received pulse trains become hex text, repeats are thinned out, and the result is captured for
 * an activity, matched against stored cloud or HID codes, or forwarded to the native host through
 * Send_host. Text commands from exec_command and exec_gccommand drive the send side through SendIR
 * or SendIRGC, and both hand a byte payload to sendCode's chunked handshake. Per-device state
 * lives in maps keyed by each UsbSerialDevice's toString and in the Settings2 singleton, and
 * RXPaused keeps the poll off the devices during request/response exchanges.
 */
package com.brileno.irusb;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.StringTokenizer;

public class irusbsink {

    private static final String TAG = "irusbsink";

    /**
     * Private broadcast action used both by the PendingIntent in checkUSB and by the receiver's
     * IntentFilter, so the two must stay identical for permission answers to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.brileno.irusb.USB_PERMISSION";

    private Context savedContext;
    /**
     * Opened devices that the poll loop, sends and version queries walk in order; entries are
     * added only by AddDevice and removed by RemoveDevice, UpdateFW and CloseAll.
     */
    private ArrayList<UsbSerialDevice> activeusb;
    /**
     * Hex text already read from each device whose terminating value has not arrived yet, keyed by
     * UsbSerialDevice.toString; runPoll prepends it to the next read and empties it once a code
     * completes.
     */
    private HashMap<String, String> RXBuf;
    /**
     * Keys are a device label, an id from a command, "all" when no id was given, or a gc device
     * number; the stored code is compared only when the caller passes last > 0.
     */
    private HashMap<String, String> lastcode; // last queued code
    /**
     * Per-device activity counter: runPoll adds 10 after each complete code (capped at 28) and
     * subtracts 1 on every poll (floored at 0), so a high value means codes are arriving close
     * together.
     */
    private HashMap<String, Integer> devRXcnt;
    /**
     * Per-device repeat state read by processRXCode: 0 means idle, 1 means a repeat-type code has
     * just fired, and values from 22 upward count repeat frames of a held burst.
     */
    private HashMap<String, Integer> devRXrpt;

    /**
     * Created and restarted only through ReloadConfig and runPoll; null whenever neither enableRX
     * nor enableHID is set or after CloseAll.
     */
    private CountDownTimer RXTimer = null;
    /**
     * Set while GetVer, SendIR, SendIRGC or UpdateFW talk to devices, so runPoll skips reading and
     * does not swallow their replies.
     */
    private boolean RXPaused = false;
    /**
     * When true, checkUSB skips the permission check; the constructor clears it after its first
     * discovery and ReloadConfig, so it affects only the initial setup.
     */
    public boolean force_permission = false;

    private  boolean   enableCloud;
    private  boolean   enableRX;
    private  boolean   enableHID;
    private  boolean   enableGC;

    /**
     * Handle returned by the native NewObj and exposed through GetHandle.
     */
    private long nativeHandle;
    private BroadcastReceiver usbReceiver;

    /**
     * Mode commands written to a device. The three nine-byte tables share their first eight bytes
     * and differ only in the last. defaultmode goes before a version query, on removal or close,
     * and whenever neither enableRX nor enableHID is set. samplemode goes when either flag is set
     * and at the start of each sendCode pass. bootmode is written only by UpdateFW.
     */
    private static final byte[] defaultmode = {(byte)0xff,(byte)0xff, 0, 0, 0, 0, 0x00, 0x00, 0x00, };
    private static final byte[] samplemode = {(byte)0xff,(byte)0xff, 0, 0, 0, 0, 0x00, 0x00, 0x53};
    private static final byte[] bootmode = {(byte)0xff,(byte)0xff, 0, 0, 0, 0, 0x00, 0x00, 0x24};
    /**
     * Prefix written by sendCode after samplemode; the device's reply to it carries the handshake
     * byte for the first payload chunk.
     */
    private static final byte[] sendmode = {0x26,0x24,0x03};

    /**
     * The order of steps matters. The native library must be loaded before NewObj. The receiver
     * must be registered before discover, because discover may request permissions whose answers
     * arrive as broadcasts. The maps must exist before discover, because AddDevice writes RXBuf.
     * ReloadConfig runs last because it queries every opened device and starts polling.
     */
    public irusbsink(Context context, boolean force_permission) {

        savedContext = context;
        this.force_permission = force_permission;

        Log.d(TAG, "Architecture: "+getArchInfo());
        hasNeon();

        // Must come before NewObj or any other native method, since those calls need the library
        // loaded.
        System.loadLibrary("irusbsink_wrapper");
        nativeHandle = NewObj();
        Log.d(TAG, "vrxsink object " + nativeHandle);


        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        // Receives the answer to a requestPermission call made in checkUSB. A granted device is
        // routed by interface count: one interface goes to the firmware updater, up to three are
        // opened as a transceiver, and a denial is only logged.
        usbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if(device != null){
                                //call method to set up device communication
                                Log.d(TAG, "permission granted for device " + device);
                                if (device.getInterfaceCount() == 1) { // Single interface means bootloader
                                    UpdateFWNow(device);
                                } else if (device.getInterfaceCount() <= 3) { // Should be 3 or 2 for sampling
                                    AddDevice(device);
                                } else {
                                    Log.e(TAG,"Unknown device class " + device.getDeviceClass());
                                }
                            }
                        } else {
                            Log.d(TAG, "permission denied for device " + device);
                        }
                    }
                }
            }
        };
        // Registered with the saved context; CloseAll unregisters it, so CloseAll can be called
        // only once per instance.
        savedContext.registerReceiver(usbReceiver, filter);

        activeusb = new ArrayList<UsbSerialDevice>();
        RXBuf = new HashMap<String, String>();
        lastcode = new HashMap<String, String>();
        devRXcnt = new HashMap<String, Integer>();
        devRXrpt = new HashMap<String, Integer>();
        // Capture counter shared by every device and by both capture modes in processRXCode.
        capcount = 0;

        // Check already connected
        discover();

        // Loads the enable flags, sets the device modes through GetVer and starts the poll timer;
        // if discover opened nothing yet (for example, permission is still pending), GetVer runs
        // discover once more.
        ReloadConfig();
        // Later permission checks go through UsbManager again, because the flag was honoured only
        // during the discovery above.
        this.force_permission=false;
    }

    /**
     * Returns the whole text of /proc/cpuinfo with a newline after each line, or an empty string
     * if the file is missing or a read fails partway.
     */
    private static String getArchInfo() {

        StringBuffer sb = new StringBuffer();
        if(new File("/proc/cpuinfo").exists()){
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine+"\n");
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * True when the lower-cased cpuinfo text contains "neon" anywhere; an empty read gives false.
     */
    private static boolean hasNeon() {

        String info=getArchInfo().toLowerCase(Locale.ENGLISH);

        if(info.contains("neon")){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Handles one complete received code, given as space-separated four-digit hex values ending in
     * the terminator value. It first thins repeat frames, then trims any lead-in before a long
     * pulse. Codes of 19 or more values are then either captured, matched against cloud and HID
     * lists, or forwarded to the host, in that order of precedence. Key is the device's toString,
     * and flash is true when runPoll saw codes arriving close together.
     */
    private void processRXCode(String key, String code, boolean flash) {
        int repstart = 20;
        // Repeat thinning for a burst that is already dense. For example, with devRXcnt at 27 and
        // devRXrpt at 1, devRXrpt jumps to 22, and 22 % 10 is not 0, so the code is dropped.
        // Frames 23 to 29 are dropped too, 30 passes, 31 to 39 are dropped, and 40 passes. Only
        // every tenth frame of a held burst goes on.
        if (flash && (devRXcnt.get(key) != null) && (devRXcnt.get(key) > repstart)) {

            if ((devRXrpt.get(key) != null) && (devRXrpt.get(key) > repstart)) {
                devRXrpt.put(key, devRXrpt.get(key) + 1);
            } else
                devRXrpt.put(key, repstart + 2);

            if ((devRXrpt.get(key) % 10) != 0)
                return; // Suppress repeats
        } else {
            // A code arriving after the counter has decayed to zero ends any earlier burst, so
            // devRXrpt returns to idle and a repeat-type match can fire again.
            if ((devRXcnt.get(key) == null) || (devRXcnt.get(key) == 0))
                devRXrpt.put(key, 0);
        }

        // Counts every code that survives thinning; the entry is created as 0 in AddDevice.
        Settings2.getInstance().sizes.put(key, Settings2.getInstance().sizes.get(key)+1); // Increase count

        String line = code;
        String[] parts = line.split("\\s+");

        int ave = 0;
        int num = 0;
        // Averages every second value, walking back from the next-to-last token so that the final
        // terminator token is skipped; with an even token count this takes indices 0, 2, 4 and so
        // on. Math.max keeps the divisor at least 1 when there are fewer than two tokens.
        for (int i = parts.length - 2; i >= 0; i-=2) {
            ave = ave + parseWithDefaultHex(parts[i], 0x10);
            num = num + 1;
        }
        ave = ave/Math.max(num, 1);

        // Look for leading pulse
        int offset = 0;
        // Scans backwards and stops at the highest-index value in that set above twice the
        // average. For example, with tokens 0010 0010 0080 0020 0010 0010 0010 033e, the values
        // 0x10, 0x10, 0x80 and 0x10 average 44, and index 2 (128 > 88) becomes the offset.
        for (int i = parts.length - 2; i >= 0; i-=2) {
            if(parseWithDefaultHex(parts[i], 0x10) > 2*ave){
                Log.d(TAG,String.format("Lead in at %d %x:%x", i, parseWithDefaultHex(parts[i], 0x10), ave));
                offset = i;
                i=-1;
            }
        }

        if(offset > 0){
            // Every token is exactly four hex digits plus a space, so 5 * offset characters drops
            // offset tokens; in the example above, substring(10) removes "0010 0010 " and the code
            // now starts at the long pulse. An offset of 0 leaves the code unchanged.
            code = line.substring(5*offset);
            parts = code.split("\\s+");
        }

        // With five characters per token, more than 90 characters means at least 19 values after
        // trimming.
        if (code.length() > 90) {
            // Capture mode for the cloud screen: only the third qualifying code is captured, and
            // while the mode is armed every long code returns here without matching or forwarding.
            if(Settings2.getInstance().initialized) {
                capcount++;
                Log.d(TAG, "Capture "+capcount+" "+flash);
                if (capcount > 2)
                {
                    String capcode;
                    Log.d(TAG, "Capture code for cloud");
                    if(flash) {
                        // Prefixes a header with the value count in the third or fourth word,
                        // depending on flash. For example, 40 tokens give count 20, so the prefix
                        // is "0000 006d 0000 0014 " for flash and "0000 006d 0014 0000 "
                        // otherwise.
                        capcode = String.format("0000 %04x 0000 %04x ", 0x6d, code.split(" ").length / 2) + code;
                    }else{
                        capcode = String.format("0000 %04x %04x 0000 ", 0x6d, code.split(" ").length / 2) + code;
                    }
                    Intent intent = new Intent(savedContext, CloudActivity.class);
                    intent.putExtra("capcode", capcode);
                    intent.putExtra("capcodes", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    savedContext.startActivity(intent);
                    Settings2.getInstance().initialized = false;
                    capcount=0;
                }
                return;
            }

            // Second capture mode, checked only when the cloud capture is not armed; it has the
            // same three-code rule, but the code goes to RXCActivity and the loaded flag is
            // cleared instead.
            if(Settings2.getInstance().loaded) {
                capcount++;
                Log.d(TAG, "Capture "+capcount+" "+flash);
                if (capcount > 2)
                {
                    String capcode;

                    if(flash) {
                        capcode = String.format("0000 %04x 0000 %04x ", 0x6d, code.split(" ").length / 2) + code;
                    }else{
                        capcode = String.format("0000 %04x %04x 0000 ", 0x6d, code.split(" ").length / 2) + code;
                    }
                    Intent intent = new Intent(savedContext, RXCActivity.class);
                    intent.putExtra("capcode", capcode);
                    intent.putExtra("capcodes", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    savedContext.startActivity(intent);
                    Settings2.getInstance().loaded = false;
                    capcount = 0;
                }
                return;
            }

            // Counts matches from both lists below; any match stops the code being forwarded to
            // the host at the end.
            int matched = 0; // Have we found a match in included list or cloud

            // Look in cloud codes
            if(enableCloud) {
                // Cloud codes are looked up under the device's label, and each entry is a code
                // name, one space, then hex; entries without a space after position 0 are skipped.
                String name = Settings2.getInstance().labels.get(key);
                if (Settings2.getInstance().groupTags.get(name) != null) {
                    for(int i=0; i< Settings2.getInstance().groupTags.get(name).size(); i++){
                        int idx = Settings2.getInstance().groupTags.get(name).get(i).indexOf(" ");
                        if(idx > 0) {
                            String codename = Settings2.getInstance().groupTags.get(name).get(i).substring(0, idx);
                            String codehex = Settings2.getInstance().groupTags.get(name).get(i).substring(idx + 1);
                            if (CompareHex(parts, codehex, flash)) {
                                Log.d(TAG, String.format("Cloud match code %d %s",i,codename));
                                matched++;
                                boolean foundmatch = false;
                                // For a repeat-type stored code, a second match while devRXrpt is
                                // still between 1 and 19 is ignored, and each match re-arms
                                // devRXrpt to 1. That state lasts until devRXcnt decays to zero or
                                // the burst turns into flash frames, so one button press fires the
                                // cloud action once.
                                if(IsRpt(codehex)) {
                                    if((devRXrpt.get(key) != null) && (devRXrpt.get(key) > 0) && (devRXrpt.get(key) < repstart)){
                                        Log.d(TAG, String.format("Already matched, ignored"));
                                        foundmatch = true;
                                    }
                                    devRXrpt.put(key, 1);
                                }
                                if(!foundmatch){
                                    RunCloud(codename);
                                    Settings2.getInstance().ready=true;
                                }
                            }
                        }
                    }
                }
            }

            // Look in inclusion list
            if(enableHID) {
                // Entry i of excludeList is the hex pattern, and entry i of includeList at the
                // same index supplies the action, so both lists must stay index-aligned and
                // includeList must be at least as long.
                for (int i = 0; i < Settings2.getInstance().excludeList.size(); i++) {
                    String codehex = Settings2.getInstance().excludeList.get(i);
                    if (CompareHex(parts, codehex, flash)) {
                        if (CompareHex(parts, codehex, flash)) {

                            Log.d(TAG, String.format("HID match code %d %s", i, Settings2.getInstance().includeList.get(i)));
                            boolean foundmatch = false;
                            if(IsRpt(codehex)) {
                                if((devRXrpt.get(key) != null) && (devRXrpt.get(key) > 0) && (devRXrpt.get(key) < repstart)){
                                    Log.d(TAG, String.format("Already matched, ignored"));
                                    foundmatch = true;
                                }
                                devRXrpt.put(key, 1);
                            }
                            if(!foundmatch){
                                // Only an action of exactly four words sends a HID report, with
                                // words two to four parsed as hex; the hit counter below is bumped
                                // for every non-suppressed match, whatever the action's length.
                                String[] subparts = Settings2.getInstance().includeList.get(i).split("\\s+");
                                if (subparts.length == 4) // Fixed len, HID cmd
                                    SendHID(parseWithDefaultHex(subparts[1], 1), parseWithDefaultHex(subparts[2], 0x00), parseWithDefaultHex(subparts[3], 1));

                                Settings2.getInstance().offsets.put(Settings2.getInstance().includeList.get(i), Settings2.getInstance().offsets.get(Settings2.getInstance().includeList.get(i))+1);
                                Settings2.getInstance().active = true;
                            }
                            matched++;
                        }
                    }
                }
            }

            // Unmatched codes go to the native host only when enableRX is set; with only enableHID
            // on, an unmatched code is dropped.
            if(enableRX && (matched == 0))
            {
                // The header carries the token count halved, including the terminator token; flash
                // swaps which of the two count fields holds it, as in the capture header.
                String pre = String.format("QSIRPULSE000 0000 %04x %04x 0000 ",0x6d, parts.length/2);
                if(flash)
                    pre = String.format("QSIRPULSE000 0000 %04x 0000 %04x ",0x6d, parts.length/2);
                Send_host(pre+code+"\r");
            }
        } else {
            Log.d(TAG, "Code too short "+code.length());
        }
    }

    /**
     * One poll pass, driven by RXTimer's onFinish. It reads each active device, turns byte pairs
     * into hex tokens, hands each complete code to processRXCode, and updates the per-device
     * activity counter. It ends by restarting the timer, so polls repeat about every 20 ms for as
     * long as enableRX or enableHID is set.
     */
    private void runPoll() {
        int i;

        for (ListIterator<UsbSerialDevice> iter = activeusb.listIterator(); iter.hasNext(); ) {

            UsbSerialDevice usbSerialDevice = iter.next();
            if((enableRX || enableHID) && !RXPaused) {
                byte[] rc = new byte[1024];
                Arrays.fill(rc, (byte) 0);
                try {
                    // A timeout of 0 is passed to the device read; the pass continues with
                    // whatever bytes came back.
                    int rl = usbSerialDevice.read(rc, 0);

                    if (rl > 0) {
                        String str = "";
                        // Values are two bytes each, so a read with an odd byte count is logged
                        // and its data is dropped without touching RXBuf.
                        if ((rl % 2) != 0)
                        {
                            Log.e(TAG, "Read data not even!" + rl);
                        } else {
                            for (i = 0; i < rl / 2; i++) {
                                // Big-endian 16-bit sample, then scaled and written as four hex
                                // digits. For example, bytes 0x01 0x00 give 256, and 256 * 21333 /
                                // 26315 = 207, which is written as "00cf ".
                                int val = ((rc[2 * i] & 0xff) << 8) + (rc[2 * i + 1] & 0xff);
                                str = str + String.format("%04x ", val * 21333 / 26315);
                                // A raw value of 1024 ends a code. The scaled terminator (830,
                                // written "033e ") has already been appended, so it is always the
                                // last token processRXCode sees.
                                if (val == 1024) {
                                    boolean flash = false;

                                    // A code counts as flash when the counter is above 10. Traced
                                    // with one code per poll: the first code leaves 9 after this
                                    // poll's decay, the second sees 9 (not flash) and leaves 18,
                                    // the third sees 18 (flash), and the fourth sees 27, which
                                    // also enters processRXCode's repeat thinning.
                                    if(devRXcnt.get(usbSerialDevice.toString()) != null){
                                        if((devRXcnt.get(usbSerialDevice.toString())>10))
                                            flash = true;
                                    } else {
                                        devRXcnt.put(usbSerialDevice.toString(), 0);
                                    }
                                    // The pending text from earlier reads comes first, so a code
                                    // split across several reads is rebuilt in order.
                                    processRXCode(usbSerialDevice.toString(), RXBuf.get(usbSerialDevice.toString()) + str, flash);
                                    RXBuf.put(usbSerialDevice.toString(), ""); // Should never be more but to be safe
                                    str = "";

                                    // The activity counter is raised after processing, so the code
                                    // just handled is judged by the state before it arrived.
                                    devRXcnt.put(usbSerialDevice.toString(), devRXcnt.get(usbSerialDevice.toString()) + 10);
                                    if(devRXcnt.get(usbSerialDevice.toString()) > 28)
                                        devRXcnt.put(usbSerialDevice.toString(), 28);
                                }
                            }
                            // Tokens after the last terminator in this read are kept for the next
                            // poll.
                            RXBuf.put(usbSerialDevice.toString(), RXBuf.get(usbSerialDevice.toString()) + str);
                        }
                    }
                    // Decays once per poll whether or not data arrived, so about 28 quiet polls
                    // bring a busy device back to 0.
                    if (devRXcnt.get(usbSerialDevice.toString()) != null){
                        devRXcnt.put(usbSerialDevice.toString(), devRXcnt.get(usbSerialDevice.toString()) - 1);
                        if((devRXcnt.get(usbSerialDevice.toString())<0))
                            devRXcnt.put(usbSerialDevice.toString(), 0); // Keep count under control
                    } else {
                        devRXcnt.put(usbSerialDevice.toString(), 0);
                    }

                } catch (IOException e) {
                    // Ignore read errors
                }
            }
        }
        // Restarting here rather than running a repeating timer means the next poll starts only
        // after this pass has finished.
        if(enableRX || enableHID) {
            if (RXTimer != null)
                RXTimer.start();
            else
                Log.e(TAG, "Why is timer null??");
        }
    }

    /**
     * Sends one payload repeat times. Each pass purges buffers, sets samplemode, sends sendmode
     * and then streams the payload in chunks, each released by a handshake reply. Failures end the
     * current pass only, and the next repeat starts over.
     */
    private void sendCode(UsbSerialDevice usbSerialDevice, byte[] data, int repeat){
        int i;
        for (i = 1; i <= repeat; i++) {

            byte[] rc = new byte[1024];
            byte[] tx;
            int l = data.length;
            int idx = 0;
            int a;

            try {

                // Stale input is purged first so the reads below see only replies to these writes;
                // the reply to samplemode is read and discarded.
                usbSerialDevice.purgeBuffers();

                usbSerialDevice.write(samplemode, 200);
                a = usbSerialDevice.read(rc, 400);

                usbSerialDevice.write(sendmode, 200);
                Arrays.fill(rc, (byte) 0);
                a = usbSerialDevice.read(rc, 400);
                while (l > 0) {
                    // The last byte of the device's reply is the handshake; it must be positive
                    // and the reply shorter than 1020 bytes, otherwise the pass stops sending.
                    if ((a > 0) && (a < 1020) && (rc[a - 1] > 0) && (rc[a - 1] < 0x80)) {

                        if(rc[a - 1] != 0x3e)
                            Log.e(TAG, "Handshake not 62:" + rc[a - 1]);

                        // The handshake byte is overwritten with 62, so every chunk is 62 bytes
                        // whatever value the device sent. For example, a 130-byte payload goes out
                        // as 62, 62 and 6 bytes, with a reply read after each chunk.
                        rc[a - 1] = 0x3e;
                        if (l > rc[a - 1]) {
                            tx = Arrays.copyOfRange(data, idx, idx + (rc[a - 1]));
                            usbSerialDevice.write(tx, 200);
                            idx = idx + rc[a - 1];
                            l = l - rc[a - 1];
                        } else {
                            tx = Arrays.copyOfRange(data, idx, idx + l);
                            usbSerialDevice.write(tx, 200);
                            idx = idx + l;
                            l = l - l;
                        }
                        a = usbSerialDevice.read(rc, 400);
                    } else {
                        Log.e(TAG, "Failed to handshake write " + a);
                        // Setting l to -1 leaves the chunk loop; the result read below still runs.
                        l = -1;
                    }
                }

                // Logs the reply's first byte as a character, next to its second and third bytes
                // paired with the payload length's high and low bytes.
                a = usbSerialDevice.read(rc, 400);
                if ((a > 0) && (a < 1020)) {
                    Log.e(TAG, String.format("Result %d %c %x:%x %x:%x", a, rc[0], rc[1], data.length / 256, rc[2], data.length % 256));
                }

            } catch (IOException e) {
                Log.e(TAG, "Send mode error "+e);
            }
        }
    }

    /**
     * Opens a transceiver and adds it to activeusb. Without permission it only requests it and
     * returns, and the receiver calls this method again once permission is granted. A device
     * already open, compared by UsbDevice.toString, is skipped.
     */
    public void AddDevice(UsbDevice device) {

        UsbSerialDevice device1 = new UsbSerialDevice(savedContext, device);

        if (checkUSB(device)) {
            for (ListIterator<UsbSerialDevice> iter = activeusb.listIterator(); iter.hasNext(); ) {

                UsbSerialDevice usbSerialDevice = iter.next();
                // The duplicate check compares UsbDevice strings, while the maps below are keyed
                // by the UsbSerialDevice string.
                if (usbSerialDevice.getDevice().toString().equalsIgnoreCase(device.toString())) {
                    Log.d(TAG,"Device already open");
                    return;
                }
            }
            try {
                device1.open();
                // Serial parameters passed as 115200 baud, 8 data bits, 1 stop bit and parity 0.
                device1.setParameters(115200, 8, 1, 0);

                // UpdateFW acts only on devices already in activeusb; device1 has not been added
                // yet at this point.
                if(device.getInterfaceCount()==2){ // Being updated, run update now
                    UpdateFW();
                }

                // The same version exchange as GetVer (defaultmode, purge, then a one-byte query),
                // but the reply is read and discarded here; labels come later from GetVer.
                device1.write(defaultmode, 200);

                device1.purgeBuffers();

                device1.write(new byte[]{0x56}, 200);
                byte[] mesg2 = new byte[64];
                Arrays.fill(mesg2, (byte) 0);
                device1.read(mesg2, 200);
                // Go to samplemode
                if(enableRX || enableHID)
                    device1.write(samplemode, 200);
                else
                    device1.write(defaultmode, 200);

                // Registered under device1.toString(), the key shared by RXBuf, the Settings2 maps
                // and runPoll; counts and sizes start at 0 because SendIR and processRXCode
                // increment them.
                activeusb.add(device1);

                Settings2.getInstance().descriptions.put(device1.toString(),"Refresh");
                Settings2.getInstance().labels.put(device1.toString(), "New device");
                Settings2.getInstance().counts.put(device1.toString(), 0);
                Settings2.getInstance().sizes.put(device1.toString(), 0);
                RXBuf.put(device1.toString(), "");

            } catch (IOException e) {
                Log.e(TAG, "Open error " + e);
                // A failed open or setup closes the device and leaves activeusb and all maps
                // untouched.
                try {
                    device1.close();
                } catch (IOException e1) {
                    Log.e(TAG, "Close err " + e1);
                }
            }
        }
    }

    private native long NewObj(); //call only in contructor!

    private native void KillObj(long nativeHandle);

    public native void Open();

    public native void Close();

    public native void Send_host(String key);

    public native void Set_gcmode(int set);

    public native void Set_intpath(String path);

    public native void Set_ip(String ip);

    public native void Set_mac(String mac);

    public native int  Get_started();

    public native void SendID();

    /**
     * Tears down in order. It unregisters the permission receiver, cancels the timer so no poll
     * runs against closing devices, returns each device to defaultmode and closes it, clears the
     * per-device maps, and finally calls the native Close. A failure on one device is logged and
     * the loop goes on.
     */
    public void CloseAll(){

        savedContext.unregisterReceiver(usbReceiver);

        if(RXTimer!=null) {
            RXTimer.cancel();
            RXTimer = null;
        }

        for (ListIterator<UsbSerialDevice> iter = activeusb.listIterator(); iter.hasNext(); ) {
            UsbSerialDevice usbSerialDevice = iter.next();
            try {
                usbSerialDevice.write(defaultmode,400);
            } catch (IOException e) {
                Log.e(TAG, "Close err " + e);
            }
            try {
                usbSerialDevice.close();
            } catch (IOException e) {
                Log.e(TAG, "Close err " + e);
            }
        }
        activeusb.clear();
        Settings2.getInstance().labels.clear();
        Settings2.getInstance().descriptions.clear();
        Settings2.getInstance().counts.clear();
        Settings2.getInstance().sizes.clear();
        RXBuf.clear();
        // The native close comes last, after every USB device has been closed.
        this.Close();
    }

    /**
     * Tells whether received tokens match a stored hex code within 25 percent per value. A stored
     * code may carry a four-word header starting with 0000, which is stripped first. The token
     * counts must differ by at most 2, and the first two and last two positions of the shorter
     * length are not compared.
     */
    public boolean CompareHex(String[] code, String compare, boolean triple)
    {
        String[] check = compare.split("\\s+");
        int i;
        int min;
        int vals;
        int valc;
        int tol;

        // Header form: "0000", frequency word, first-section count, repeat count, then values.
        if(check[0].equals("0000")){ // Some old codes have no identifier
            if(!check[1].equalsIgnoreCase("006d")){
                Log.e(TAG, "Code not normalized!!");
            }

            int end = check.length;
            // When the first count is larger than the second, only the first section is kept. For
            // example, "0000 006d 000a 0000 ..." keeps 2 * 10 = 20 values starting at index 4. A
            // code whose first count is zero keeps every value after the header.
            if (parseWithDefaultHex(check[2], 0x00) > parseWithDefaultHex(check[3], 1))
                end = Math.min(4+parseWithDefaultHex(check[2], 0x00) * 2, check.length);
            check = Arrays.copyOfRange(check,4, end);
        }

        // For example, 20 received tokens match a stored length of 18 to 22, and 23 stored values
        // are rejected at once.
        if( (code.length-2 > check.length) || (code.length + 2 < check.length)){
            return false;
        }

        if(code.length > check.length)
            min = check.length;
        else
            min = code.length;

        if(min < 10) // Must be >5 matches
            return false;

        // With min = 20, positions 17 down to 2 are compared. Unparseable received tokens count as
        // 1 and unparseable stored tokens as 0x10.
        for (i = min-3; i >= 2; i-=1) {
            vals = parseWithDefaultHex(code[i], 1);
            valc = parseWithDefaultHex(check[i], 0x10);
            // For example, a stored 0x40 (64) gets tolerance 16 and accepts 48 to 80; a stored 4
            // gets the floor of 2 and accepts 2 to 6.
            tol = Math.max(valc/4, 2); // 25% tolerance
            if( (vals > valc + tol ) || (vals < valc - tol)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes children before their directory because File.delete cannot remove a non-empty
     * directory; a failed delete is not reported.
     */
    public void DeleteRecursive(File fileOrDirectory) {
        Log.d(TAG, "Deleting " + fileOrDirectory.getAbsolutePath());
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public long GetHandle(){
        return nativeHandle;
    }

    /**
     * Asks every active device for its version, then records the first word of each reply as its
     * description and the second as its label, replacing all earlier entries. A device that does
     * not answer with 1 to 63 bytes is left without either entry. Each device is then put back in
     * samplemode or defaultmode according to the current flags, which is how ReloadConfig applies
     * new settings.
     */
    public void GetVer(){

        // Clearing first means labels only ever hold answers from this pass.
        Settings2.getInstance().labels.clear();
        Settings2.getInstance().descriptions.clear();
        Log.d(TAG,"Get ver running");

        RXPaused = true;

        // With no open device, discovery runs once; devices still waiting for permission are not
        // in the list yet.
        ListIterator<UsbSerialDevice> iter = activeusb.listIterator();
        if (!iter.hasNext()) {
            discover();
            iter = activeusb.listIterator();
        }

        for ( ; iter.hasNext(); ) {
            UsbSerialDevice usbSerialDevice = iter.next();
            try {
                usbSerialDevice.write(defaultmode, 200);
                usbSerialDevice.purgeBuffers();
                usbSerialDevice.write(new byte[]{0x56}, 200);
                byte[] mesg2 = new byte[64];
                Arrays.fill(mesg2, (byte) 0);
                int rc = usbSerialDevice.read(mesg2, 200);
                // For example, a reply "v3 unit7" sets description "v3" and label "unit7", and a
                // one-word reply gets label "NA".
                if((rc>0) && (rc < 64)){
                    String msg = new String(mesg2,0,rc);
                    String[] words = msg.split("\\s+");
                    if(words.length>0)
                        msg = words[0];
                    String label = "NA";
                    if(words.length>1)
                        label = words[1];
                    Settings2.getInstance().descriptions.put(usbSerialDevice.toString(), msg);
                    Settings2.getInstance().labels.put(usbSerialDevice.toString(), label);
                    Log.d(TAG, "Device "+label+" Vers " + msg);
                }
                if((enableRX || enableHID))
                    usbSerialDevice.write(samplemode, 200);
                else
                    usbSerialDevice.write(defaultmode, 200);

            } catch (IOException e) {
                Log.e(TAG, "Write err " + e);
            }
        }
        RXPaused = false;
    }

    /**
     * True only for a headed code whose repeat count is larger than its first-section count, for
     * example "0000 006d 0000 0010 ...". A string that starts with "0000" needs at least four
     * tokens, while any other first token returns false without reading further.
     */
    public boolean IsRpt(String code){
        String[] check = code.split("\\s+");
        if((check[0].equals("0000")) && (parseWithDefaultHex(check[3], 0x00) > parseWithDefaultHex(check[2], 1)))
            return true;
        else
            return false;
    }



    /**
     * Re-reads the four switches from default SharedPreferences, each defaulting to false. It then
     * passes the gc setting to the native side, refreshes device labels and modes, and rebuilds
     * the poll timer. It is safe to call again after the user changes settings.
     */
    public void ReloadConfig(){

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(savedContext);

        enableCloud = sharedPrefs.getBoolean("enableCloud",false);
        enableRX = sharedPrefs.getBoolean("enableRX",false);
        enableHID = sharedPrefs.getBoolean("enableHID",false);
        enableGC = sharedPrefs.getBoolean("enableGC",false);

        if(enableGC)
            Set_gcmode(1);
        else
            Set_gcmode(0);

        // Must run after the flags are read, since GetVer picks samplemode or defaultmode from
        // enableRX and enableHID.
        GetVer();

        // The old timer is cancelled first so that two runPoll chains never run at once.
        if(RXTimer!=null) {
            RXTimer.cancel();
            RXTimer = null;
        }

        if(enableRX || enableHID) {
            // A single 20 ms countdown whose onFinish runs one poll; runPoll restarts it, which
            // turns it into a repeating poll.
            RXTimer = new CountDownTimer(20, 20) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    runPoll();
                }
            };
            RXTimer.start();
        }
    }


    /**
     * Closes and forgets every open entry whose UsbDevice string matches the detached device,
     * putting it back in defaultmode first. Failures of that write or of the close are logged and
     * do not stop the cleanup.
     */
    public void RemoveDevice(UsbDevice device) {
        Log.d(TAG, "Removing device "+device.toString());
        ListIterator<UsbSerialDevice> iter = activeusb.listIterator();
        while (iter.hasNext()) {
            UsbSerialDevice usbSerialDevice = iter.next();
            if (usbSerialDevice.getDevice().toString().equalsIgnoreCase(device.toString())) {
                try {
                    usbSerialDevice.write(defaultmode,100);
                } catch (IOException e) {
                    Log.e(TAG, "Close err " + e);
                }
                try {
                    usbSerialDevice.close();
                } catch (IOException e) {
                    Log.e(TAG, "Close error " + e);
                }

                // Removal goes through the iterator, so the list can shrink while it is being
                // walked.
                iter.remove();
                Settings2.getInstance().labels.remove(usbSerialDevice.toString());
                Settings2.getInstance().descriptions.remove(usbSerialDevice.toString());
                Settings2.getInstance().counts.remove(usbSerialDevice.toString());
                Settings2.getInstance().sizes.remove(usbSerialDevice.toString());
                RXBuf.remove(usbSerialDevice.toString());
            }
        }
    }

    /**
     * Reports a matched cloud code name; the same text goes to the host only when enableRX is set.
     */
    public void RunCloud(String name) {

        SendCloud("QSIRNCODE "+name+"\r");
        if(enableRX)
            Send_host("QSIRNCODE "+name+"\r");

    }

    /**
     * Writes the command text to the realtime database under the signed-in user's device node and
     * bumps a receive counter. It does nothing unless Settings2.verbose is set, and it needs
     * FirebaseAuth to have a current user.
     */
    public void SendCloud(String key) {

        if(Settings2.getInstance().verbose) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Path is users/<uid>/devices/<Settings2 name>/RX, with both children written relative
            // to it.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/devices/" + Settings2.getInstance().name+"/RX");
            ref.child("commandToRecv").setValue(key);
            ref.child("RecvCnt").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError dbError) {
                    Log.w(TAG, "loadPost:onCancelled", dbError.toException());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The counter is read once and then written back plus one. A missing value
                    // turns into the string "null", which parses to the default 0, so the first
                    // write stores 1.
                    int cnt = parseWithDefault(String.valueOf(dataSnapshot.getValue()), 0) + 1;
                    ref.child("RecvCnt").setValue(cnt);
                }
            });
        }
    }

    /**
     * Sends a four-byte report, 'P' followed by the three arguments cut to their low bytes, to
     * every active device. For example, SendHID(2, 2, 0x21) writes 'P', 2, 2, 0x21. If nothing is
     * open, discovery runs first.
     */
    public void SendHID(int mode, int x, int y) {
        byte[] msg = new byte[]{'P', 0, 0, 0};

        msg[1] = (byte)mode;
        msg[2] = (byte)x;
        msg[3] = (byte)y;

        ListIterator<UsbSerialDevice> iter = activeusb.listIterator();
        if (!iter.hasNext()) {
            discover();
            iter = activeusb.listIterator();
        }
        for ( ; iter.hasNext(); ) {
            UsbSerialDevice usbSerialDevice = iter.next();
            try {
                usbSerialDevice.write(msg, 200);
            } catch (IOException e) {
                Log.e(TAG, "Write err " + e);
            }
        }
    }

    /**
     * Converts a headed hex IR code into the device's two-byte timing payload and sends it. Codes
     * with a repeat section send the repeat twice. It goes to each active device, or only to the
     * one whose label equals dev when dev is longer than four characters. Polling is paused for
     * the duration, and each device is put back in its receive mode afterwards.
     */
    public void SendIR(String code, int repeat, String dev){

        double period;
        int i;
        RXPaused = true;

        if(dev==null)
            dev="";
        if(code==null)
            code="";

        for (ListIterator<UsbSerialDevice> iter = activeusb.listIterator(); iter.hasNext(); ) {
            UsbSerialDevice usbSerialDevice = iter.next();
            // A dev of four characters or fewer, or a null dev (made empty above), targets every
            // device.
            if((dev.length()>4) && !Settings2.getInstance().labels.get(usbSerialDevice.toString()).equalsIgnoreCase(dev))
                usbSerialDevice = null;
            if(usbSerialDevice!=null) {
                int[] num = new int[2048];
                int[] array = new int[4096];
                int symbols = 0;
                int hexsum = 0;
                byte[] array_bytes;
                String[] parts = code.split("\\s+");
                int size = parts.length;
                for (i = 0; i < size; i++) {
                    // Holds at most 2048 tokens; an unparseable token becomes 10000, which fails
                    // the checks below when it sits in the header.
                    num[i] = parseWithDefaultHex(parts[i], 10000);
                }

                // Requires more than 10 tokens, a first word of 0, a frequency word from 11 to
                // 9999, and at least one section count above 4.
                if ((size<=10) || (num[0] != 0) || (num[1] <= 10) || (num[1] >= 10000) || ((num[2] <= 4) && (num[3] <= 4))) {
                    Log.e(TAG, "Not a valid code");
                    // break leaves the whole device loop, so an invalid code is sent to no device,
                    // and RXPaused is still cleared after the loop.
                    break;
                }

                // Seconds per frequency unit. For example, 0x6d (109) gives 109 * 0.241 / 2000000
                // = 1.3134e-5, logged below as about 13.13 us.
                period = (float)((float)num[1]*0.241)/2000000.0;

                // The bounds check needs 2*n1 + 2*n2 + 4 tokens; for example, n1 = 2 and n2 = 5
                // need 18 tokens.
                if (num[3] > 4) // Has a repeat part
                {
                    if (((num[2] * 2) + (num[3] * 2) + 4) > size || ((num[2] * 2) + (num[3] * 2)) > 2047) {
                        Log.e(TAG, "Code too short " + size + " with array " + (num[2] * 2 + num[3] * 2));
                        break;
                    }
                    // Send the repeat part twice
                    symbols = (num[2] * 2) + (num[3] * 2 * 2);
                    // Copies the first section and the repeat once (14 values in the example),
                    // then the repeat section again after them (10 more), giving 2*n1 + 4*n2 = 24
                    // symbols.
                    System.arraycopy(num, 4, array, 0, (num[2] * 2) + (num[3] * 2));
                    System.arraycopy(num, 2 * num[2] + 4, array, (num[2] * 2) + (num[3] * 2), (num[3] * 2));
                } else {
                    // Without a repeat only the first section is sent, capped to the tokens
                    // present; for example, n1 = 20 with 30 tokens gives 26 symbols instead of 40.
                    array = Arrays.copyOfRange(num, 4, 2047);
                    symbols = 2 * num[2];
                    if (symbols + 4 > size)
                        symbols = size - 4;
                }

                // Each value is doubled; the sum is clamped to 256..64000 and used only for the
                // duration in the log line.
                for (i = 0; i < symbols; i++) {
                    array[i] = 2 * array[i];
                    hexsum += array[i]; // get sum so we can adjust as needed
                }
                if (hexsum < 256) {
                    hexsum = 256;
                } else if (hexsum > 64000) {
                    hexsum = 64000;
                }

                array_bytes = new byte[(symbols * 2) + 2]; // Add 0xff 0xff to end

                for (i = 0; i < symbols; i++) {
                    // Converts to device ticks. For example, 0x20 doubled to 64 times 1.3134e-5 s
                    // is 8.406e-4 s, and divided by 2.13333e-5 that gives 39. Results below 4
                    // become 4, and results above 4096 are stored as 4095.
                    int val = (int)(((float)array[i] * period * 1 / 0.0000213333));
                    if (val < 4) {
                        Log.d(TAG, "Clipped code " + i + " to 4");
                        val = 4;
                    } else if (val > 4096) {
                        Log.d(TAG, "Sat code " + i + " to 4096");
                        val = 4095;
                    }
                    // Big-endian: high byte first, then low byte.
                    array_bytes[2 * i] = (byte) (val / 256);
                    array_bytes[(2 * i) + 1] = (byte) (val % 256);
                }

                array_bytes[(symbols * 2) + 0] = (byte) 0xff; // Add escape code
                array_bytes[(symbols * 2) + 1] = (byte) 0xff;

                Log.d(TAG, String.format("Hex sum is %d, period %f us, symbols %d, duration %f ms, repeat %d\n", hexsum, period * 1000000, symbols, hexsum * period * 1000, repeat));

                // The send counter is incremented before sending, so failed handshakes still
                // count.
                Settings2.getInstance().counts.put(usbSerialDevice.toString(),Settings2.getInstance().counts.get(usbSerialDevice.toString()) + 1);
                sendCode(usbSerialDevice, array_bytes, repeat);

                try {

                    // Receive mode is restored after the send because sendCode leaves the device
                    // in send mode.
                    if(enableRX || enableHID)
                        usbSerialDevice.write(samplemode, 200);
                    else
                        usbSerialDevice.write(defaultmode, 200);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to goto RX mode " + e);
                }

                Log.d(TAG, "Send complete");
            }
        }
        RXPaused = false;
    }

    /**
     * Sends a named code stored per device label. For each label in Settings2.labels, or only the
     * one equal to dev when dev has two or more characters, it searches groupMembers for an entry
     * that starts with the name. Any found code goes to SendIR, unless it repeats the last queued
     * code while last > 0.
     */
    public void SendIRCode(String name, int repeat, String dev, int last){

        int i;

        if(name==null)
            name = "nan";

        if(dev==null)
            dev="";

        // Loops over label values, and each label is passed to SendIR as dev, where a label of
        // four characters or fewer does not narrow the target to that device.
        for (String devId : Settings2.getInstance().labels.values()) {
             String code = "";

             if((dev.length()<2) || dev.equalsIgnoreCase(devId)) {
                 if(Settings2.getInstance().groupMembers.get(devId)!=null) {
                     for(i=0;i<Settings2.getInstance().groupMembers.get(devId).size();i++){
                        // The match is a case-insensitive prefix test, and a later matching entry
                        // overrides an earlier one; the code is everything after name.length() + 1
                        // characters.
                        if(Settings2.getInstance().groupMembers.get(devId).get(i).toLowerCase().startsWith(name.toLowerCase())){
                            code = Settings2.getInstance().groupMembers.get(devId).get(i).substring(name.length()+1);
                            // Headerless codes get a first-section header. For example, "0010 0020
                            // 0010 0040" becomes "0000 006d 0002 0000 0010 0020 0010 0040".
                            if(!code.startsWith("0000"))
                                code = String.format("0000 %04x %04x 0000 ",0x6d, code.split(" ").length/2) + code;
                        }
                     }
                     if(code.length() > 10) {
                         // Codes of 10 characters or fewer are not sent; the duplicate check is
                         // per label.
                         if((last>0) && code.equals(lastcode.get(devId))){
                             Log.i(TAG, "Queued IR code skipped "+last);
                         } else {
                             lastcode.put(devId, code);
                             SendIR(code, repeat, devId);
                         }
                     }
                 }
             }
        }
    }

    /**
     * Sends a list of already-scaled tick values to one device picked by rank. Values are clamped
     * as in SendIR, terminated with 0xff 0xff and sent repeat times. Polling is paused during the
     * send.
     */
    public void SendIRGC(int deviceid, int repeat, int freqkhz, ArrayList<Integer> slist) {

        int i;
        RXPaused = true;
        ListIterator<UsbSerialDevice> iter = activeusb.listIterator();
        String dev="";

        // Pick the device whose label ranks deviceid-1
        for (String dev1 : Settings2.getInstance().labels.keySet()) {
            // A label's rank is how many labels it exceeds when both are parsed as hex. For
            // example, labels "03", "0a" and "10" get ranks 0, 1 and 2, so deviceid 2 picks "0a".
            // If two labels share a rank, the one iterated last wins.
            int vali = 0;
            for (String dev2 : Settings2.getInstance().labels.keySet()) {
                if(parseWithDefaultHex(Settings2.getInstance().labels.get(dev1),10000) > parseWithDefaultHex(Settings2.getInstance().labels.get(dev2),8000))
                    vali++;
            }
            // When no label has rank deviceid - 1, dev stays empty and no device matches the loop
            // below.
            if(vali == (deviceid-1))
                dev = dev1;
        }


        for (; iter.hasNext(); ) {
            UsbSerialDevice usbSerialDevice = iter.next();
            if (usbSerialDevice.toString().equalsIgnoreCase(dev)) {

                int size = slist.size();
                byte[] array_bytes;

                array_bytes = new byte[(size * 2) + 2]; // Add 0xff 0xff to end

                // Each value is checked before it is cut into two bytes, so values of 4096 or more
                // never wrap.
                for (i = 0; i < size; i++) {
                    int val = slist.get(i);
                    if (val < 4) {
                        Log.d(TAG, "Clipped code " + i + " to 4");
                        val = 4;
                    } else if (val > 4096) {
                        Log.d(TAG, "Sat code " + i + " to 4096");
                        val = 4095;
                    }
                    array_bytes[2 * i] = (byte) (val / 256);
                    array_bytes[(2 * i) + 1] = (byte) (val % 256);
                }

                array_bytes[(size * 2) + 0] = (byte) 0xff; // Add escape code
                array_bytes[(size * 2) + 1] = (byte) 0xff;

                Log.d(TAG, String.format("Symbols %d, repeat %d\n", size, repeat));

                Settings2.getInstance().counts.put(usbSerialDevice.toString(), Settings2.getInstance().counts.get(usbSerialDevice.toString()) + 1);
                sendCode(usbSerialDevice, array_bytes, repeat);

                try {

                    if (enableRX || enableHID)
                        usbSerialDevice.write(samplemode, 200);
                    else
                        usbSerialDevice.write(defaultmode, 200);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to goto RX mode " + e);
                }

                Log.d(TAG, "Send complete");
            }
        }
        RXPaused = false;
    }

    /**
     * Sends bootmode to every active device, closes it and drops it from activeusb, so polling and
     * sends no longer touch it. Settings2 entries for these devices are left in place.
     */
    public void UpdateFW(){

        RXPaused = true;
        ListIterator<UsbSerialDevice> iter = activeusb.listIterator();

        // Loop over devices, send sig, close and remove
        for ( ; iter.hasNext(); ) {
            UsbSerialDevice usbSerialDevice = iter.next();
            try {
                byte[] mesg2 = new byte[64];
                // Any pending input is read and discarded before the bootmode write.
                usbSerialDevice.read(mesg2,200);
                usbSerialDevice.write(bootmode,200);

            } catch (IOException e) {
                Log.e(TAG, "Write err " + e);
            }
            try {
                usbSerialDevice.close();
            } catch (IOException e) {
                Log.e(TAG, "Close err " + e);
            }
            // Removal through the iterator allows the list to empty while it is being walked.
            iter.remove();
        }
        RXPaused = false;
    }

    /**
     * Runs the firmware update on a device seen with a single interface, but only once permission
     * exists. Otherwise checkUSB requests permission and the receiver calls this method again
     * after a grant. An IOException from open, update or close is logged.
     */
    public void UpdateFWNow(UsbDevice usbDevice){

        FirmwareUpdater device;
        if(checkUSB(usbDevice)) {
            device = new FirmwareUpdater(savedContext,usbDevice);
            try {
                device.open();
                device.updateFirmware();
                device.close();
            } catch (IOException ex) {
                Log.e(TAG, "FW update failed! " + ex);
            }
        }
    }

    /**
     * Returns true if force_permission is set or UsbManager already grants access. Otherwise it
     * starts an asynchronous permission request and returns false, and the ACTION_USB_PERMISSION
     * broadcast later reaches the receiver registered in the constructor.
     */
    public  boolean        checkUSB(UsbDevice usbDevice) {
        UsbManager mUsbManager = (UsbManager) savedContext.getSystemService(Context.USB_SERVICE);

        if (force_permission || mUsbManager.hasPermission(usbDevice)) {
            return true;
        } else {
            mUsbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(savedContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
            return false;
        }
    }

     /**
      * Maps a to z onto 4 to 29, 1 to 9 onto 30 to 38 and 0 onto 39, matching USB HID keyboard
      * usage IDs; only lower-case letters and digits map, so callers lower-case their text first.
      */
     public int dechidkey(char c){

        if (c == 'a')
            return 4;
        if (c == 'b')
            return 5;
        if (c == 'c')
            return 6;
        if (c == 'd')
            return 7;
        if (c == 'e')
            return 8;
        if (c == 'f')
            return 9;
        if (c == 'g')
            return 10;
        if (c == 'h')
            return 11;
        if (c == 'i')
            return 12;
        if (c == 'j')
            return 13;
        if (c == 'k')
            return 14;
        if (c == 'l')
            return 15;
        if (c == 'm')
            return 16;
        if (c == 'n')
            return 17;
        if (c == 'o')
            return 18;
        if (c == 'p')
            return 19;
        if (c == 'q')
            return 20;
        if (c == 'r')
            return 21;
        if (c == 's')
            return 22;
        if (c == 't')
            return 23;
        if (c == 'u')
            return 24;
        if (c == 'v')
            return 25;
        if (c == 'w')
            return 26;
        if (c == 'x')
            return 27;
        if (c == 'y')
            return 28;
        if (c == 'z')
            return 29;
        if (c == '1')
            return 30;
        if (c == '2')
            return 31;
        if (c == '3')
            return 32;
        if (c == '4')
            return 33;
        if (c == '5')
            return 34;
        if (c == '6')
            return 35;
        if (c == '7')
            return 36;
        if (c == '8')
            return 37;
        if (c == '9')
            return 38;
        if (c == '0')
            return 39;
        // Every other character, including upper-case letters and punctuation, gives 44.
        return 44;
    }

     private int capcount; // Used to capture code

     /**
      * Scans attached USB devices for the single vendor and product pair accepted here and routes
      * them by interface count. Unlike the permission receiver, it ignores a device that reports
      * zero interfaces.
      */
     public void discover() {

         Log.d(TAG, "Running discover");
         UsbManager mUsbManager = (UsbManager) savedContext.getSystemService(Context.USB_SERVICE);
         HashMap usbDevices = mUsbManager.getDeviceList();

         Iterator deviceIterator = usbDevices.values().iterator();
         while (deviceIterator.hasNext()) {
             UsbDevice device = (UsbDevice) deviceIterator.next();
             if ((device.getVendorId() == 0x04d8) && (device.getProductId() == 0xf06a)) {
                 if (device.getInterfaceCount() == 1) {
                     UpdateFWNow(device);
                 } else if ((device.getInterfaceCount() <= 3) && (device.getInterfaceCount() > 1)) {
                     AddDevice(device);
                 }
             }
         }
     }

    /**
     * Runs one text command from the host and returns the reply text. Most replies echo the
     * command followed by "\rOK\r". QSIRPULSE replies only "OK\r", an unknown command gets
     * "NAK\r", and a few commands append data. Options are positional: an optional "id=" plus
     * eight characters and a space, then an optional "r=" plus two digits and a space, with the
     * repeat clamped to 1..5.
     */
    public String exec_command(String code, int last) {
        String AKcommand = "";

        if(code.startsWith("QSTATVER")) {
            // Runs GetVer first so the listed description and label pairs are fresh, one line per
            // device.
            AKcommand = code + "\rOK\rIrUSB 2.2.1\r";
            GetVer();
            for (String name : Settings2.getInstance().descriptions.keySet()) {
                AKcommand = AKcommand + Settings2.getInstance().descriptions.get(name)+" "+Settings2.getInstance().labels.get(name)+"\r";
            }
        } else if (code.startsWith("QSDDPI")) {
            AKcommand = code + "\rOK\r";
            SendID();
        } else if (code.startsWith("QUPDATEFW")) {
            AKcommand = code + "\rOK\r";
            UpdateFW();
        } else if (code.startsWith("QRESTART")) {
            AKcommand = code + "\rOK\r";
        } else if (code.startsWith("QSRS")) {
            AKcommand = code + "\rOK\r";
        } else if (code.startsWith("QSIRPULSE")) {
            // Skips the nine-letter command and one separator. For example, "QSIRPULSE id=dev12345
            // r=03 0000 006d ..." gives dev "dev12345", repeat 3 and line "0000 006d ...".
            String line = code.substring(10);

            int repeat = 1;
            String dev = "";
            // substring(3, 11) needs at least 11 characters after the command; a shorter id option
            // throws.
            if(line.startsWith("id=") || line.startsWith("ID=")){
                dev = line.substring(3,11);
                if(line.length() > 12)
                    line = line.substring(12);
                else
                    line = "";
            }
            // The repeat must be two digits at positions 2 and 3; anything unparseable falls back
            // to 1.
            if(line.startsWith("r=") || line.startsWith("R=")){
                repeat = parseWithDefault(line.substring(2, 4), 1);
                if (line.length() > 5)
                    line = line.substring(5);
                else
                    line = "";
                if (repeat < 1)
                    repeat = 1;
                if (repeat > 5)
                    repeat = 5;
            }

            // A missing or one-character id stores the duplicate-check code under "all".
            String key = dev;
            if(dev.length() < 2)
                key = "all";
            if((last>0) && line.equals(lastcode.get(key))){
                Log.i(TAG, "Queued IR code skipped "+last);
            } else {
                lastcode.put(key, line);
                SendIR(line, repeat, dev);
            }

            AKcommand = "OK\r";
            return AKcommand;

        } else if (code.startsWith("QHIDCODE")) {
            AKcommand = code + "\rOK\r";
            if (code.length() > 14) {
                // Fixed decimal fields: one digit of mode, then three digits each for x and y. For
                // example, "QHIDCODE1002040" sends mode 1, x 2, y 40; shorter commands send
                // nothing.
                SendHID(parseWithDefault(code.substring(8, 9), 1), parseWithDefault(code.substring(9, 12), 0), parseWithDefault(code.substring(12, 15), 1));
            }

        } else if (code.startsWith("QHIDVS")) {
            AKcommand = code + "\rOK\r";
            SendHID(2,2,0x21);
        } else if (code.startsWith("QHIDTS")) {
            AKcommand = code + "\rOK\r";
            if (code.length() > 7) {
                // exec_scode sleeps between reports, so this call blocks the calling thread for
                // several seconds.
                exec_scode(code.substring(7));
            }
        } else if (code.startsWith("QSIRCODE") || code.startsWith("QDIRCODE")) { //  pre-defined codes
            AKcommand = code + "\rOK\r";
            // The code number is three decimal digits after the command; out-of-range or
            // unparseable numbers return the OK reply without sending.
            int num = parseWithDefault(code.substring(8, 11), -1);
            String dev="";
            String[] numarray;
            String line = "";
            // A "D" in the second character picks the sinkkeys resource array; QSIRCODE uses
            // srckeys.
            if (code.substring(1,2).equals("D"))
                numarray = savedContext.getResources().getStringArray(R.array.sinkkeys);
            else
                numarray = savedContext.getResources().getStringArray(R.array.srckeys);

            if((num<0) || (num>=numarray.length)) {
                return AKcommand;
            }

            int repeat = 1;
            if (code.length()>12)
            {
                // Options start at index 12, after the command, three digits and one separator;
                // for example, "QSIRCODE005 r=02" sends entry 5 with repeat 2.
                line = code.substring(12);
                if(line.startsWith("id=") || line.startsWith("ID=")){
                    dev = line.substring(3,11);
                    if(line.length() > 12)
                        line = line.substring(12);
                }

            if(line.startsWith("r=") || line.startsWith("R=")){
                    repeat = parseWithDefault(line.substring(2, 4), 1);
                    if (line.length()>5)
                        line = line.substring(5);
                    if (repeat < 1)
                        repeat = 1;
                    if (repeat > 5)
                        repeat = 5;
                }
            }

            String name = numarray[num];
            Log.d(TAG,"Code name "+name);
            SendIRCode(name, repeat, dev,last);
        } else if (code.startsWith("QSIRNCODE")) { //  Named codes
            AKcommand = code + "\rOK\r";
            String line;
            String dev = "";
            int repeat = 1;
            // Options are parsed only when the text is longer than 13 characters and contains one
            // of them; otherwise everything after the command and a separator is the code name.
            if(code.length()>13 && (code.contains("id=") || code.contains("ID=") || code.contains("r=") || code.contains("R="))){

                line = code.substring(10);
                if(line.startsWith("id=") || line.startsWith("ID=")){
                    dev = line.substring(3,11);
                    if(line.length() > 12)
                        line = line.substring(12);
                    else
                        line = "";
                }
                if(line.startsWith("r=") || line.startsWith("R=")){
                    repeat = parseWithDefault(line.substring(2, 4), 1);
                    if (line.length() > 5)
                        line = line.substring(5);
                    else
                        line = "";
                    if (repeat < 1)
                        repeat = 1;
                    if (repeat > 5)
                        repeat = 5;
                }
            }
            else
                line = code.substring(10);
            Log.d(TAG,"Code name "+line);
            SendIRCode(line, repeat, dev, last);
        } else if (code.startsWith("QSIRSTART")) {
            AKcommand = code + "\rOK\r";
        } else if (code.startsWith("QSIRSTOP")) {
            AKcommand = code + "\rOK\r";
        } else if (code.startsWith("QCECON")) {
            AKcommand = code + "\rOK\r";
        } else if (code.startsWith("QCECOFF")) {
            AKcommand = code + "\rOK\r";
        } else if (code.startsWith("QCECSEL")) {
            AKcommand = code + "\rOK\r";

        } else if (code.startsWith("QGETPLAY")) {
            AKcommand = code + "\rOK\r";
            // Appends one line, 1 or 0, after the usual OK reply.
            if(DeviceStatus.isMusicPlaying(savedContext))
                AKcommand += "1\r";
            else
                AKcommand += "0\r";
        } else if (code.startsWith("QGETFG")) {
            AKcommand = code + "\rOK\r";

        } else if (code.startsWith("QWAKE")) {
            AKcommand = code + "\rOK\r";
            // The wake report goes out only while the screen is not interactive, so repeated QWAKE
            // commands do not toggle the screen.
            boolean powerstatus = DeviceStatus.isScreenInteractive(savedContext);
            if(!powerstatus) {
                Log.i(TAG, "Sending WAKE");
                SendHID(2, 0x02, 0x23);
            }
        } else if (code.startsWith("QLAUNCH")) { //  launch activity
            AKcommand = code + "\rOK\r";
            String activity ="";
            boolean powerstatus = DeviceStatus.isScreenInteractive(savedContext);
            if(!powerstatus) {
                SendHID(2, 0x02, 0x23);
            }

            // The target text starts after "QLAUNCH" and one separator, and is taken only when the
            // command is longer than 13 characters; shorter commands parse an empty URI.
            if(code.length()>13) {
                activity = code.substring(8);
            }
            try {
                Intent intent = null;

                // android-app: and intent: strings are parsed with their matching Intent URI
                // schemes; anything else becomes an ACTION_VIEW intent for the URI.
                if (activity.startsWith("android-app")) {
                    intent = Intent.parseUri(activity, Intent.URI_ANDROID_APP_SCHEME);
                } else if (activity.startsWith("intent")) {
                    intent = Intent.parseUri(activity, Intent.URI_INTENT_SCHEME);
                } else
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity));
                AKcommand = code + "\rOK\r";
                // Clears the four URI-grant flags an intent string can carry, so the launched
                // activity receives no URI permission grants through this intent.
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                ActivityInfo info = intent.resolveActivityInfo(savedContext.getPackageManager(), 0);
                // An activity of this package that is not exported is refused by throwing, and the
                // catch below turns that into a logged error.
                if ((info != null) && savedContext.getPackageName().equals(info.packageName) && !info.exported) {
                    throw new ActivityNotFoundException("Activity not exported: " + info.name);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.d(TAG,"Starting android intent "+activity);
                savedContext.startActivity(intent);
            } catch (Exception e) {
                // A failed launch still replies OK; the error appears only in the log.
                AKcommand = code + "\rOK\r";
                Log.e(TAG, "Could not find activity " + activity);
                Log.e(TAG, e.getMessage());
            }
        } else {
            AKcommand = "NAK\r";
        }
        return AKcommand;
    }

    /**
     * Answers a comma-separated command set and returns one reply line per command; unknown
     * commands get an error line. sendir clamps its fields, scales the pulse list and sends it
     * through SendIRGC. Its reply is always "completeir", even when too few fields were given to
     * send anything.
     */
    public String exec_gccommand(String code, int last) {
        String AKcommand = "";

        if(code.startsWith("getdevices")) {
            // Reports a fixed network entry, then the number of open transceivers as the IR count.
            AKcommand = String.format("device,0,0 WIFI\rdevice,1,%d,IR\rendlistdevices\r",activeusb.size());
        } else if(code.startsWith("getversion")) {
            AKcommand = String.format("version,0,1.0\r");
        } else if(code.startsWith("get_NET")) {
            AKcommand = String.format("NET,0:1,LOCKED,DHCP,%s,255.255.255.0,192.168.1.255\r",NetUtil.getInterfaceIpv4("eth0"));
        } else if(code.startsWith("get_IR")) {
            int num = 1;
            if(code.contains(":")) {
                // The text after the first colon is read as the port number, defaulting to 1.
                num = parseWithDefault(code.substring(code.indexOf(":")+1), 1);
            }
            AKcommand = String.format("IR,1:%d,IR_BLASTER\r",num);
        } else if(code.startsWith("set_IR")) {
            AKcommand = "";
        } else if(code.startsWith("stopir")) {
            AKcommand = code + "\r";
        } else if(code.startsWith("sendir")) {
            int num = 1;
            int port = 1;
            // Expected layout: sendir, module:device, port, frequency, repeat, offset, then the
            // pulse values; seven or more fields are needed to send.
            String[] parts = code.split(",");

            if(parts.length > 6) { // More than command
                if(parts[1].contains(":"))
                    num = parseWithDefault(parts[1].substring(parts[1].indexOf(":") + 1), 1);

                port = parseWithDefault(parts[2], 1);
                String dev = String.format("%d", num);
                // The text from the third comma onward is the duplicate-check key. For example,
                // "sendir,1:2,5,38000,1,1,100,200" keys device "2" with ",38000,1,1,100,200".
                String line = code.substring(nthIndexOf(code, ",", 3));

                if((last>0) && line.equals(lastcode.get(dev))){
                    Log.i(TAG, "Queued IR code skipped "+last);
                } else {
                    lastcode.put(dev, line);

                    // Repeat is clamped to 1..4 here, tighter than the 1..5 used by exec_command.
                    int repeat = parseWithDefault(parts[4], 1);
                    if (repeat < 1)
                        repeat = 1;
                    if (repeat > 4)
                        repeat = 4;

                    int offset = parseWithDefault(parts[5], 1);
                    if (offset < 1)
                        offset = 1;
                    // An unparseable frequency becomes 38000, and any value is clamped to
                    // 35000..45000.
                    int freq = parseWithDefault(parts[3], 38000);
                    if (freq < 35000)
                        freq = 35000;
                    if (freq > 45000)
                        freq = 45000;

                    ArrayList<Integer> slist = new ArrayList<Integer>();
                    for (int i=6; i<parts.length; i++ ) {
                        int s = parseWithDefault(parts[i], 10);
                        if (s < 4)
                            s = 4;
                        if (s > 65000)
                            s = 65000;

                        // Each pulse is clamped to 4..65000 and scaled by 46875 / freq; for
                        // example, 100 at 38000 Hz gives 123, and 200 gives 246.
                        slist.add(s * 46875 / freq);
                    }
                    Log.d(TAG, String.format("Device %d, Freq %d, Repeat %d, Offset, %d", num, freq, repeat, offset));
                    SendIRGC(num, repeat, offset, slist);
                }
            }
            // The reply echoes the device number and port even when fewer than seven fields
            // skipped the send.
            AKcommand = String.format("completeir,1:%d,%d\r",num,port);
        } else {
            AKcommand = "unknowncommand,ERR_01\r";
        }
        return AKcommand;
    }

    /**
     * Types a code into the connected host through HID reports, with fixed pauses between reports.
     * The branch depends on whether EulaActivity reports the EULA as accepted, and both branches
     * end with the same final report. The caller's thread is blocked throughout. For example,
     * "1234" in the first branch takes about 2 s plus seven 150 ms gaps.
     */
    public void exec_scode(String code) {
        int i;
        // Unlock
        boolean EULA = EulaActivity.isEulaAccepted(savedContext);
        if (EULA) { // Enter pin
            // The first report is followed by a 2 s wait before any characters are typed.
            SendHID(2,2,0x21);
            try {
                Thread.sleep(2000);
            } catch (Exception e) {}
            String code_l = code.toLowerCase();
            for (i=0; i<code_l.length(); i++) {
                SendHID(1, 0x00, dechidkey(code_l.charAt(i)));
                try {
                    Thread.sleep(150);
                } catch (Exception e) {}
            }

            // Three fixed key reports follow the typed characters, 150 ms apart.
            SendHID(1, 0x00, 0x26);
            try {
                Thread.sleep(150);
            } catch (Exception e) {}
            SendHID(1, 0x00, 0x2a);
            try {
                Thread.sleep(150);
            } catch (Exception e) {}
            SendHID(1, 0x00, 0x51);
            try {
                Thread.sleep(150);
            } catch (Exception e) {}
        } else { // Native AOSP unlock, pull to top and pattern
            // This branch sends fixed key sequences around the typed code: ten presses of one key,
            // one single key, twenty presses of another at 100 ms, the code, then ten presses of a
            // fourth key.
            SendHID(1, 0x00, 0xe3);
            try {
                Thread.sleep(2000);
            } catch (Exception e) {}
            for (i=0; i<10; i++) {
                SendHID(1, 0x00, 0x52);
                try {
                    Thread.sleep(150);
                } catch (Exception e) {}
            }
            try {
                Thread.sleep(150);
            } catch (Exception e) {}
            SendHID(1, 0x00, 0x4d);
            for (i=0; i<20; i++) {
                SendHID(1, 0x00, 0x2a);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
            }
            String code_l = code.toLowerCase();
            for (i=0; i<code_l.length(); i++) {
                SendHID(1, 0x00, dechidkey(code_l.charAt(i)));
                try {
                    Thread.sleep(150);
                } catch (Exception e) {}
            }
            for (i=0; i<10; i++) {
                SendHID(1, 0x00, 0x4f);
                try {
                    Thread.sleep(150);
                } catch (Exception e) {}
            }
        }
        SendHID(2,0x00, 0x41);
    }

    /**
     * Asks NetUtil for the IPv4 address of whichever interface findInf picks.
     */
    public String findIPAddress(){
       return NetUtil.getInterfaceIpv4(findInf());
    }
    /**
     * Returns "eth0" when the active network is Ethernet, and "wlan0" otherwise, including when
     * there is no active network or no ConnectivityManager.
     */
    public String findInf(){
        String inf="wlan0";
        ConnectivityManager connectivityManager =  (ConnectivityManager)savedContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if ((activeNetwork != null) && (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET))
                inf = "eth0";
        }
        return inf;
    }

    public String findMACAddress(){
        return NetUtil.getMacAddress(findInf());
    }

     /**
      * Decimal test: null, empty text, a hex string or a value outside the int range all give
      * false.
      */
     public boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    /**
     * Index of the nth occurrence, or -1 if there are fewer than n. For example,
     * nthIndexOf("a,b,c,d", ",", 3) returns 5, and an n of 1 or less gives the first occurrence.
     */
    public int nthIndexOf(String string, String substring, int n){
        int pos = string.indexOf(substring);
        for (int i=1; (i<n) && (pos!=-1); ++i)
            pos = string.indexOf(substring, pos+1);
        return pos;
    }

    /**
     * Decimal parse; null, empty or malformed text, or overflow, returns def.
     */
    public int parseWithDefault(String val, int def){
        try {
            return Integer.parseInt(val);
        } catch(NumberFormatException e) {
            return def;
        }
    }

    /**
     * Hex parse without a prefix. For example, "00cf" gives 207, a leading minus sign is accepted,
     * and "0x10" or null returns def.
     */
    public int parseWithDefaultHex(String val, int def){
        try {
            return Integer.parseInt(val, 16);
        } catch(NumberFormatException e) {
            return def;
        }
    }

    /**
     * Splits a command line into arguments separated by single spaces and honours single and
     * double quotes, so for example a "b c" '' yields a, b c and an empty string. An unclosed
     * quote is not an error: its text is kept as the last argument.
     */
    public static String []translateCommandline(String toProcess) {
        if (toProcess == null || toProcess.length() == 0) {
            //no command? no string
            return new String[0];
        }
        // parse with a simple finite state machine

        final int normal = 0;
        final int inQuote = 1;
        final int inDoubleQuote = 2;
        int state = normal;
        // Returning the delimiters as tokens lets the state machine see every quote and space.
        final StringTokenizer tok = new StringTokenizer(toProcess, "\"\' ", true);
        final ArrayList<String> result = new ArrayList<String>();
        final StringBuilder current = new StringBuilder();
        // Set after a closing quote so an empty quoted pair still produces an empty argument; any
        // later token in the normal state clears it.
        boolean lastTokenHasBeenQuoted = false;

        while (tok.hasMoreTokens()) {
            String nextTok = tok.nextToken();
            switch (state) {
                case inQuote:
                    if ("\'".equals(nextTok)) {
                        lastTokenHasBeenQuoted = true;
                        state = normal;
                    } else {
                        current.append(nextTok);
                    }
                    break;
                case inDoubleQuote:
                    if ("\"".equals(nextTok)) {
                        lastTokenHasBeenQuoted = true;
                        state = normal;
                    } else {
                        current.append(nextTok);
                    }
                    break;
                default:
                    if ("\'".equals(nextTok)) {
                        state = inQuote;
                    } else if ("\"".equals(nextTok)) {
                        state = inDoubleQuote;
                    } else if (" ".equals(nextTok)) {
                        // Runs of spaces produce no empty arguments, because an argument is
                        // emitted only if it has text or just closed a quote.
                        if (lastTokenHasBeenQuoted || current.length() != 0) {
                            result.add(current.toString());
                            current.setLength(0);
                        }
                    } else {
                        current.append(nextTok);
                    }
                    lastTokenHasBeenQuoted = false;
                    break;
            }
        }
        // Emits the final argument, which has no trailing space to end it.
        if (lastTokenHasBeenQuoted || current.length() != 0) {
            result.add(current.toString());
        }
        final String[] res = new String[result.size()];
        return result.toArray(res);
    }

}
