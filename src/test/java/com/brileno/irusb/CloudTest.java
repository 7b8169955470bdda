/*
 * Drives the cloud features under Robolectric. Tests click buttons in CloudActivity and
 * RXCActivity and hand the service intents those clicks start to IRService. They then check
 * toasts, the login label, preferences and the Firebase database. Before starting the service,
 * each test signs out, takes a fresh email address and attaches a transceiver.
 */
package com.brileno.irusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brileno.irusb.standin.Transceiver;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static int accounts;
    private final Harness h = new Harness();
    private Transceiver t;
    private String email;

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        email = "user" + (++accounts) + "@example.com";
        // The id 0000C10D reappears below in preference keys and database paths.
        t = Transceiver.attach(h.app, "2.3", "0000C10D");
        h.start(new Intent(h.app, IRService.class));
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Reads a database value once. The listener fires only while the main looper is idled, so the
     * one-slot array carries the result out, and null is returned if nothing arrived within 10 ms.
     */
    private static Object value(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        Harness.idle(10);
        return value[0];
    }

    /**
     * This is the device's path under the signed-in user. It needs a current user, so it can only
     * be called after connect.
     */
    private String device() {
        return "users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/devices/" + Settings2.getInstance().name;
    }

    private void type(CloudActivity cloud, int id, String text) {
        ((EditText) cloud.findViewById(id)).setText(text);
    }

    /** Save and connect: the credentials go to the preferences and IRService signs in. */
    private void connect(CloudActivity cloud, String password) {
        type(cloud, R.id.username, email);
        type(cloud, R.id.password, password);
        cloud.findViewById(R.id.button0).performClick();
        // Saving starts IRService with an intent that Robolectric only records, so it is delivered
        // here by hand.
        h.command(shadowOf(h.app).getNextStartedService());
        Harness.idle(1100);
    }

    private String loginState(CloudActivity cloud) {
        return ((TextView) cloud.findViewById(R.id.loginstate)).getText().toString();
    }

    private static void answer(String text) {
        // Types into the first child of the latest dialog's custom view and presses the positive
        // button, as a name prompt needs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(10);
    }

    @Test
    public void accountCreateConnectVerifyAndReset() {
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        type(cloud, R.id.username, "nobody");
        // The click is refused with a toast because "nobody" is not a valid email address.
        cloud.findViewById(R.id.button02).performClick();
        assertEquals("Must enter a valid email and password", ShadowToast.getTextOfLatestToast());

        type(cloud, R.id.username, email);
        type(cloud, R.id.password, "secret1");
        cloud.findViewById(R.id.button02).performClick();
        Harness.idle(10);
        assertEquals(loginState(cloud), "Logged out from NetPlay Cloud");

        connect(cloud, "secret1");
        // Until the address is verified the label says so, yet the device is already marked
        // connected.
        assertEquals("Logged in to NetPlay Cloud but email not verified", loginState(cloud));
        assertEquals("True", value(device() + "/DT/connected"));
        cloud.findViewById(R.id.button01).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Verification email send"));
        // After button01 sends the verification email, the same connect shows the plain logged-in
        // label.
        connect(cloud, "secret1");
        assertEquals("Logged in to NetPlay Cloud", loginState(cloud));

        // Clearing the log first limits the count to the button03 click, which must log "Email
        // sent." exactly once.
        ShadowLog.clear();
        cloud.findViewById(R.id.button03).performClick();
        Harness.idle(10);
        assertEquals(1, ShadowLog.getLogsForTag("Cloud").stream().filter(l -> l.msg.equals("Email sent.")).count());
    }

    @Test
    public void aWrongPasswordTurnsTheCloudOff() {
        // The account exists but nobody is signed in, so connect must sign in with the password it
        // types.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseAuth.getInstance().signOut();
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
        connect(cloud, "wrong1");
        assertEquals("Authentication failed. java.lang.Exception: ERROR_WRONG_PASSWORD", ShadowToast.getTextOfLatestToast());
        // The default of true makes a missing key fail too: the failed sign-in must store
        // enableCloud as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(h.app).getBoolean("enableCloud", true));
        assertEquals("Logged out from NetPlay Cloud", loginState(cloud));
    }

    @Test
    public void deviceCodesAreCapturedNamedDeletedAndSynced() {
        h.prefs("enableRX", true);
        h.command(new Intent().putExtra("reloadconfig", true));
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class).setup();
        CloudActivity cloud = controller.get();
        connect(cloud, "secret1");
        GridView grid = cloud.findViewById(R.id.gridview);

        cloud.findViewById(R.id.radio_rxcodes).performClick();
        // Grid item 2, then list item 0, starts a capture named Power, which three presses of the
        // same key fill.
        grid.performItemClick(null, 2, 0);
        Harness.pick(0);
        for (int i = 0; i < 3; i++)
            Harness.press(t, 0);
        // The capture ends by starting an activity; handing that intent to the controller delivers
        // it to CloudActivity as a new intent.
        controller.newIntent(shadowOf(h.app).getNextStartedActivity());
        String saved = new PrefStore(h.app).getString("rxcodes_0000C10D");
        // 0x0015 is 21 pairs: the key's 42 pulses less the lead mark, plus the closing gap that
        // heard appends.
        assertTrue(saved, saved.startsWith("Power 0000 006d 0015 0000 "));
        assertEquals(" Power", value(device() + "/DT/devids/0000C10D/rxcodes"));

        // A second device, found by discover and getver, is listed in the cloud under its default
        // name.
        Transceiver.attach(h.app, "2.3", "0000C10E");
        h.command(new Intent().putExtra("discover", true));
        h.command(new Intent().putExtra("getver", true));
        type(cloud, R.id.devname, "Living room");
        cloud.findViewById(R.id.button4).performClick();
        assertEquals("Living room", new PrefStore(h.app).getString("devname_0000C10D"));
        assertEquals("Living room", value(device() + "/DT/devids/0000C10D/name"));
        assertEquals("Device_0000C10E", value(device() + "/DT/devids/0000C10E/name"));

        // Grid item 5 clears the first device's codes both in the preferences and in the cloud,
        // leaving empty strings.
        grid.performItemClick(null, 5, 0);
        assertEquals("", new PrefStore(h.app).getString("rxcodes_0000C10D"));
        assertEquals("", value(device() + "/DT/devids/0000C10D/rxcodes"));

        // a code name loses its runs of punctuation
        cloud.captureCode("Vol (Up)");
        for (int i = 0; i < 3; i++)
            Harness.press(t, 0);
        controller.newIntent(shadowOf(h.app).getNextStartedActivity());
        assertTrue(new PrefStore(h.app).getString("rxcodes_0000C10D").startsWith("VolUp 0000 006d "));
    }

    @Test
    public void remotesAreSavedAndLoadedOnlyWhileSignedIn() {
        String code = "0000 006d 0015 0000 " + Harness.heard(0);
        // The shared remote holds exactly the code that a press of variant 0 produces, so the key
        // it loads matches later presses.
        FirebaseDatabase.getInstance().getReference("remotes/irdata/SharedTV/Back/hexdata").setValue(code);
        h.prefs("enableHID", true);
        h.command(new Intent().putExtra("reloadconfig", true));
        RXCActivity rxc = Robolectric.buildActivity(RXCActivity.class).setup().get();
        // With the dialog record reset, the null check proves that button1 and button2 open no
        // dialog while signed out.
        ShadowDialog.reset();
        rxc.findViewById(R.id.button1).performClick();
        rxc.findViewById(R.id.button2).performClick();
        Harness.idle(10);
        assertNull(ShadowDialog.getLatestDialog());

        // button3 offers the shared remotes, and picking the first one adds its key Back to the
        // include list.
        rxc.findViewById(R.id.button3).performClick();
        Harness.idle(10);
        Harness.pick(0);
        assertEquals(Arrays.asList("Back 2 02 24"), Settings2.getInstance().includeList);
        // loaded keys count their presses as captured ones do
        Harness.press(t, 0);
        Harness.press(t, 0);
        assertEquals(2, t.hidReports.size());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        connect(Robolectric.buildActivity(CloudActivity.class).setup().get(), "secret1");
        String remotes = "users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/remotes";
        rxc.findViewById(R.id.button1).performClick();
        // Named "My TV #2", the remote is saved under MyTV2, with its spaces and # dropped.
        answer("My TV #2");
        assertEquals(code, value(remotes + "/MyTV2/Back/hexdata"));

        // Emptying the in-memory lists makes the later press depend on what button2 loads from the
        // user's remotes.
        Settings2.getInstance().includeList.clear();
        Settings2.getInstance().excludeList.clear();
        Settings2.getInstance().offsets.clear();
        rxc.findViewById(R.id.button2).performClick();
        Harness.idle(10);
        Harness.pick(0);
        assertEquals(Arrays.asList("Back 2 02 24"), new PrefStore(h.app).getList("HIDkey"));
        Harness.press(t, 0);
        assertEquals(3, t.hidReports.size());
    }

    @Test
    public void cloudCommandsRunAndAnswer() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        connect(Robolectric.buildActivity(CloudActivity.class).setup().get(), "secret1");
        String device = device();
        // Writing a command under TX makes the service run it and write both its reply and a reply
        // count under RX.
        FirebaseDatabase.getInstance().getReference(device + "/TX/commandToSend").setValue("QGETPLAY");
        Harness.idle(10);
        assertEquals("QGETPLAY\rOK\r0\r", value(device + "/RX/commandToRecv"));
        assertEquals(1L, value(device + "/RX/RecvCnt"));
        // Two commands joined by a carriage return: the pulse command emits one code, and the
        // reply left afterwards is NAK.
        FirebaseDatabase.getInstance().getReference(device + "/TX/commandToSend").setValue("QSIRPULSE " + Harness.TX_CODE + "\rQBOGUS");
        Harness.idle(10);
        assertEquals(1, t.emittedCodes.size());
        assertEquals("NAK\r", value(device + "/RX/commandToRecv"));

        // Stopping the service marks the device disconnected in the database.
        h.stop();
        assertEquals("False", value(device + "/DT/connected"));
    }
}
