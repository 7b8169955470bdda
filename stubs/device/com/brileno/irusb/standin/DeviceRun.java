/*
 * The start command's host (see README): plays Android's part for the app in Robolectric, as a
 * user's device would. It plugs in the transceiver stand-in, launches MobileActivity from the
 * launcher, starts each activity and service that the app asks for with its intent, and keeps
 * the main looper running for -Drun.seconds (default 30) while the app's server listens on
 * 4998. It prints what the transceiver emits as it happens, and stops the service at the end.
 * Run only by name: mvn -q test -Dtest=DeviceRun -Drun.seconds=60
 */
package com.brileno.irusb.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brileno.irusb.IRService;
import com.brileno.irusb.MobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 30);
        Transceiver.monitor = event -> System.out.println("transceiver: " + event);
        Transceiver.attach(app, "2.2", "00001234");
        System.out.println("Transceiver 00001234 plugged in; launching the app");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MobileActivity.class);
        Robolectric.buildActivity(MobileActivity.class, launcher).setup();
        ServiceController<IRService> service = null;
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null && activity.getComponent() != null) {
                System.out.println("start activity " + activity.getComponent().getShortClassName());
                // Earlier activities stay resumed, where Android would pause and stop them.
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activity.getComponent().getClassName()), activity).setup();
            } else if (activity != null) {
                // Implicit intents are only printed; Android would resolve them to an app.
                System.out.println("open " + activity.getAction() + " " + activity.getDataString());
            }
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null && service == null) {
                System.out.println("start service IRService; listening on 4998");
                service = Robolectric.buildService(IRService.class, start).create().startCommand(0, ++startId);
            } else if (start != null) {
                service.get().onStartCommand(start, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (service != null)
            service.destroy();
        System.out.println("Service stopped");
    }
}
