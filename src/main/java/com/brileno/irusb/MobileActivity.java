/*
 * Shows the eula layout and forwards the current intent's extras to TVActivity, both on creation
 * and whenever a new intent arrives.
 */
package com.brileno.irusb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MobileActivity extends Activity {
	protected void startTvActivity () {
		Intent ti = new Intent(getApplicationContext(), TVActivity.class);
		ti.putExtras(getIntent());
		startActivity(ti);
	}
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
	    
	    	setContentView(R.layout.eulaactivity);
        startTvActivity();
    }
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Without setIntent, startTvActivity would copy the extras of the intent that first
    	// created the activity.
    	setIntent(intent);
		startTvActivity ();
    }

}
