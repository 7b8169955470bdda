/*
 * Robolectric tests of the launch path and the config screen. The launcher activity forwards its
 * extras to TVActivity. TVActivity starts IRService, loads an ad page chosen by which packages are
 * installed, and opens the EULA until it is accepted. The config button asks for overlay
 * permission first, and the config screen sends a reload to the service when it pauses. Started
 * activities and services are read from the shadow application's queues in the order they were
 * started, so each test must take or clear earlier entries before it checks the next one.
 */
package com.brileno.irusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchConfigTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Returns overlay permission to refused, the state that
        // configNeedsOverlayPermissionThenReloadsTheService expects at its start.
        ShadowSettings.setCanDrawOverlays(false);
    }

    private TVActivity launchTv(Intent intent) {
        // setup() runs the activity through create, start and resume, so every start the activity
        // makes on launch is already queued when this returns.
        return Robolectric.buildActivity(TVActivity.class, intent).setup().get();
    }

    @Test
    public void launchForwardsExtrasStartsServiceAndShowsEulaUntilAccepted() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MobileActivity.class).putExtra("force_permission", true);
        Robolectric.buildActivity(MobileActivity.class, launcher).setup();
        // MobileActivity does not show itself; it starts TVActivity, which carries the
        // force_permission extra along.
        Intent tvIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(TVActivity.class.getName(), tvIntent.getComponent().getClassName());
        assertTrue(tvIntent.getBooleanExtra("force_permission", false));

        TVActivity tv = launchTv(tvIntent);
        // Launching TVActivity queues the IRService start first, and the extra is passed on once
        // more to the service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IRService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("force_permission", false));
        // With neither com.brileno.splashtiles nor com.brileno.netplaytv installed, the st_ad page
        // is loaded.
        assertEquals("https://ads.example/st_ad.php", shadowOf((WebView) tv.findViewById(R.id.webview0)).getLastLoadedUrl());
        // The EULA start is queued after the service start because acceptance has not been stored
        // yet.
        Intent eula = shadowOf(app).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());

        // The EULA start was already taken off the queue, so each click's VIEW intent is the next
        // started activity.
        tv.findViewById(R.id.buttonvh).performClick();
        assertEquals("https://youtu.be/BJOPpPEjHX8", shadowOf(app).getNextStartedActivity().getDataString());
        tv.findViewById(R.id.buttonia).performClick();
        assertEquals("market://details?id=com.brileno.splashtiles", shadowOf(app).getNextStartedActivity().getDataString());

        EulaActivity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        eulaActivity.findViewById(R.id.accept).performClick();
        assertTrue(eulaActivity.isFinishing());
        // Accepting both finishes the EULA screen and stores the flag that isEulaAccepted reads.
        assertTrue(EulaActivity.isEulaAccepted(app));
        launchTv(tvIntent);
        // Takes the relaunch's service start off its queue; the activity queue must now be empty
        // because acceptance is stored.
        shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registering the package with the shadow package manager makes it visible to the
        // installed-package checks that TVActivity runs on launch.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void buttonsFollowTheInstalledPackages() {
        install("com.brileno.splashtiles");
        TVActivity tv = launchTv(new Intent(app, TVActivity.class));
        assertEquals("https://ads.example/ntv_ad.php", shadowOf((WebView) tv.findViewById(R.id.webview0)).getLastLoadedUrl());
        // Drops the EULA start so that the next started activity is the one from the button click.
        shadowOf(app).clearNextStartedActivities();
        tv.findViewById(R.id.buttonvp).performClick();
        assertEquals("https://youtu.be/_kx-Dl2BNe4", shadowOf(app).getNextStartedActivity().getDataString());

        // Installs add up within a test, so both packages are present now: buttonvh is hidden and
        // the default ad page is used.
        install("com.brileno.netplaytv");
        tv = launchTv(new Intent(app, TVActivity.class));
        assertEquals(View.GONE, tv.findViewById(R.id.buttonvh).getVisibility());
        assertEquals("https://ads.example/default_ad.php", shadowOf((WebView) tv.findViewById(R.id.webview0)).getLastLoadedUrl());
    }

    @Test
    public void configNeedsOverlayPermissionThenReloadsTheService() {
        TVActivity tv = launchTv(new Intent(app, TVActivity.class));
        shadowOf(app).clearNextStartedActivities();
        tv.findViewById(R.id.buttonconfig).performClick();
        // Without overlay permission, the config button opens the system overlay-permission
        // settings instead of the config screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        tv.findViewById(R.id.buttonconfig).performClick();
        Intent config = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());

        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class, config).setup();
        ConfigActivity activity = controller.get();
        assertNotNull(activity.findPreference("enableHID"));
        // Positions count rows of the preference screen's list: row 4 opens RXCActivity and row 5
        // opens CloudActivity.
        activity.getPreferenceScreen().onItemClick(null, null, 4, 0);
        assertEquals(RXCActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.getPreferenceScreen().onItemClick(null, null, 5, 0);
        assertEquals(CloudActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Drains every earlier service start so that the next one read can only come from the
        // pause below.
        while (shadowOf(app).getNextStartedService() != null) { }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableGC", true).apply();
        controller.pause();
        Intent reload = shadowOf(app).getNextStartedService();
        assertTrue(reload.getBooleanExtra("reloadconfig", false));
        // Changing a preference and then pausing sends a service intent with reloadconfig set and
        // sendir unset.
        assertFalse(reload.getBooleanExtra("sendir", false));
    }
}
