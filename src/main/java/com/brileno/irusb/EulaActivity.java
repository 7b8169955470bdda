/*
 * Gates use of the app on an accepted agreement: isEulaAccepted reads a flag from the default
 * shared preferences, which is false until the accept button stores true and finishes the
 * activity.
 */
package com.brileno.irusb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Shows the agreement; accepting it is kept in the default shared preferences and closes the
 * screen.
 */
public class EulaActivity extends Activity {

    private static final String KEY = "eulaAccepted";

    public static boolean isEulaAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eulaactivity);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // apply updates the in-memory preferences at once and writes to disk later, so
                // isEulaAccepted returns true right after the click.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(KEY, true).apply();
                finish();
            }
        });
    }
}
