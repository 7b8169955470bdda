/*
 * Entry screen that starts IRService, then fills three buttons and a web page depending on which
 * of two companion packages is installed. On create and on every new intent, handleUsbIntent shows
 * the EULA screen if needed and forwards any USB device in the intent to IRService as an attach or
 * detach. runConfig opens ConfigActivity only after checkOverlayPermission passes.
 */
package com.brileno.irusb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class TVActivity extends Activity
{

    private WebView webView;
    private Button  helpButton;
    private Button playButton;
    private Button appButton;

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed or not
     * visible to this app, and that is turned into false.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        try {
            ctx.getPackageManager().getApplicationInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The EULA screen is only started. This method does not wait for it and goes on with the USB
     * handling right away.
     */
    public void handleUsbIntent() {


        if(!EulaActivity.isEulaAccepted(getApplicationContext()))
            startActivity(new Intent(getApplicationContext(), EulaActivity.class));

        UsbDevice d = null;
        d = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(d != null) {
            Log.d("USBReceiverAct", "USB device is " + d.toString());
            Intent serviceIntent = new Intent(this, IRService.class);
            serviceIntent.putExtra("usbdevice",d);
            String action = getIntent().getAction();

            // Any action other than ACTION_USB_DEVICE_ATTACHED that still carries a device,
            // including a plain launch, is sent without adddevice, so the service treats it as a
            // removal.
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equalsIgnoreCase(action)) {
                serviceIntent.putExtra("adddevice", true);
                Log.d("USBReceiverAct","USB device was added");
            }
            else
                Log.d("USBReceiverAct","USB device was removed");

            // From API 26 (O) a service started this way must call startForeground within the
            // system's time limit.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                startService(serviceIntent);
            else
                startForegroundService(serviceIntent);

        }
    }

    public boolean checkOverlayPermission()
    {

        try {
            // The M check is implied by the check against P, so the permission is checked only on
            // API 29 and above. On older versions this method returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // Only checked above API 28
                if (!Settings.canDrawOverlays(this)) {
                    // Opens the system overlay setting for this package and returns false, so the
                    // caller stops; the user has to try again after granting it.
                    Intent intent1 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(intent1);
                    return false;
                }
            }
        }
        catch(Exception e)
        {
            // Any exception while checking opens a help video and counts as not permitted.
            Log.e("Main", "Could not check for overlay permission!");
            openUrl("https://youtu.be/3a5Tg7OtDzk");
            return false;

        }

        return true;
    }

    public void openMarket(String pkg, boolean isTV)
    {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + pkg));

            startActivity(intent);

        } catch (Exception e) {
            Log.e("Main", "Could not run intent " + e.toString());
        }


    }

    public void openUrl(String l)
    {
        try {

            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(l));

            startActivity(i);

        } catch (Exception e) {
            Log.e("Main", "Could not run intent " + e.toString());
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvactivity);

        webView = findViewById(R.id.webview0);
        helpButton = findViewById(R.id.buttonvh);
        playButton = findViewById(R.id.buttonvp);
        appButton = findViewById(R.id.buttonia);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        Intent serviceIntent = new Intent(this, IRService.class);

        // The service gets every extra of the launching intent here, and handleUsbIntent may start
        // it again with usbdevice and adddevice. A USB launch therefore sends two start requests.
        serviceIntent.putExtras(getIntent());

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            startService(serviceIntent);
        else
            startForegroundService(serviceIntent);

        // The first installed package decides the screen. With the first package, the buttons are
        // hidden and one page loads. With only the second, the buttons open help videos and the
        // store page of the first package. With neither, they open other videos and the store page
        // of the second package.
        if(TVActivity.isPackageInstalled(getApplicationContext(), "com.brileno.netplaytv")) {
            helpButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            appButton.setVisibility(View.GONE);
            webView.loadUrl("https://ads.example/default_ad.php");
        }
        else if(TVActivity.isPackageInstalled(getApplicationContext(), "com.brileno.splashtiles")) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    openUrl("https://youtu.be/AEDo5QIvcmw");

                }});

            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    openUrl("https://youtu.be/_kx-Dl2BNe4");

                }});

            appButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    openMarket("com.brileno.netplaytv",false);

                }});

            webView.loadUrl("https://ads.example/ntv_ad.php");
        }
        else {
            helpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    openUrl("https://youtu.be/BJOPpPEjHX8");

                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    openUrl("https://youtu.be/bIy75rOt47M");

                }
            });

            appButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    openMarket("com.brileno.splashtiles",false);

                }
            });

            webView.loadUrl("https://ads.example/st_ad.php");
        }
        
        handleUsbIntent();



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // handleUsbIntent reads getIntent(), so the new intent must be set first or the old device
        // would be handled again.
        setIntent(i);

        handleUsbIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Takes a View, as a click handler would. ConfigActivity opens only when
     * checkOverlayPermission returns true; otherwise the overlay settings or a help video has
     * already been opened.
     */
    public void runConfig(View a) {

        if(checkOverlayPermission()) {
            try {
                startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
            } catch (Exception e) {
                Log.e("Main", "Could not run intent " + e.toString());
            }

        }


    }

}
