package com.brileno.irusb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.brileno.irusb.standin.Transceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Starts IRService as TVActivity does, with the transceiver stand-in, and talks to its server. */
class Harness {
    /**
     * 0x0006 is six pairs, the twelve durations that follow. TX_PULSES has twelve entries to
     * match.
     */
    static final String TX_CODE = "0000 006d 0006 0000 0020 0010 0010 0010 0010 0010 0010 0010 0010 0010 0010 0040";
    /** What the transceiver emits for TX_CODE: the pulse lengths converted to its clock. */
    static final int[] TX_PULSES = {39, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 78};

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<IRService> service;

    void prefs(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    IRService start(Intent intent) {
        service = Robolectric.buildService(IRService.class, intent).create().startCommand(0, 1);
        idle(100);
        return service.get();
    }

    void command(Intent intent) {
        // The running service is called directly instead of being started again, so it keeps its
        // state.
        service.get().onStartCommand(intent, 0, 2);
        idle(100);
    }

    void stop() {
        if (service != null)
            service.destroy();
        service = null;
        // The static monitor is cleared so that the next test does not see this test's
        // transceiver.
        Transceiver.monitor = null;
    }

    static void idle(long ms) {
        // Advances the clock of the paused main looper and runs whatever falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Picks an item of the list in the dialog shown last. */
    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        idle(10);
    }

    /** A remote's key: a lead-in, then 20 marks and spaces that differ by variant. */
    static int[] pulses(int variant) {
        int[] pulses = new int[42];
        pulses[0] = 3000;
        pulses[1] = 1500;
        for (int i = 2; i < pulses.length; i++)
            pulses[i] = (i % 2 == 0 || ((i / 2 + variant) % 3) != 0) ? 200 : 600;
        return pulses;
    }

    /** The key once, with time for the app to take it alone; three presses make a capture. */
    static void press(Transceiver transceiver, int variant) {
        transceiver.receive(pulses(variant));
        idle(1000);
    }

    /** The code that the app makes of the key: the lead mark dropped, lengths in its own clock. */
    static String heard(int variant) {
        StringBuilder code = new StringBuilder();
        int[] pulses = pulses(variant);
        for (int i = 1; i < pulses.length; i++)
            code.append(String.format("%04x ", pulses[i] * 21333 / 26315));
        // A closing gap of 1024 is appended, giving 42 values.
        return code.append(String.format("%04x ", 1024 * 21333 / 26315)).toString();
    }

    /** Connects to the app's server, and waits for one reply so that the server knows the client. */
    static Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", 4998);
        // The short timeout lets read keep advancing the main looper while it waits.
        socket.setSoTimeout(200);
        ask(socket, "getversion", "\r");
        return socket;
    }

    static void send(Socket socket, String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads until the text received contains until, or 5 s pass. */
    static String read(Socket socket, String until) throws IOException {
        StringBuilder text = new StringBuilder();
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[4096];
        long end = System.currentTimeMillis() + 5000;
        while (!text.toString().contains(until) && System.currentTimeMillis() < end) {
            try {
                int n = in.read(buf);
                if (n < 0)
                    break;
                text.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException e) {
                // Each timeout advances the looper by 20 ms, so the app's posted work can run and
                // reply.
                idle(20);
            }
        }
        return text.toString();
    }

    static String ask(Socket socket, String command, String until) throws IOException {
        send(socket, command + "\r");
        return read(socket, until);
    }
}
