package com.brileno.irusb;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings for enableRX, enableHID, enableGC and enableCloud, with links to RXCActivity and
 * CloudActivity. Leaving the screen makes IRService reload its config.
 */
public class ConfigActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent serviceIntent = new Intent(this, IRService.class);
        serviceIntent.putExtra("reloadconfig", true);
        // Android 8.0 and later require a service started from the background to be started as a
        // foreground service, and startForegroundService does not exist on earlier versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            startService(serviceIntent);
        else
            startForegroundService(serviceIntent);
    }
}
