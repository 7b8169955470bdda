/*
 * Lets the user bind IR remote codes to HID key names and shows the bindings in a three-column
 * grid with name, count and action. All state lives in the Settings2 singleton: includeList (key
 * names) and excludeList (hex codes) are parallel lists that must stay paired by index, offsets
 * maps a name to its count, and title holds the name waiting for a code. Picking a key under Add
 * New only records title; the captured code arrives later in an intent that applyCaptureIntent
 * handles on create or on a new intent. The Save button uploads the pairs to Firebase, and the two
 * load buttons replace both lists from a Firebase tree. After every change the lists are written
 * to preferences, and a one-second timer redraws the grid whenever Settings2.active is set.
 */
package com.brileno.irusb;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class RXCActivity extends Activity
{
    private Button saveButton;
    private Button cloudLoadButton;
    private Button defaultLoadButton;

    private GridView keyGrid;

    private GridAdapter gridAdapter;
    /**
     * One-shot one-second timer that refreshGrid restarts on every run, which turns it into a
     * repeating poll until onDestroy cancels it.
     */
    private CountDownTimer refreshTimer;

    /**
     * which is the index chosen in the Add New picker, which lists hidkeys in array order, so
     * keys[which] is the picked entry. An index outside the array does nothing. Capture is refused
     * if that name is already in includeList (compared ignoring case) or if the enableHID
     * preference is off. Both checks always run, so both toasts can appear. On success it only
     * sets Settings2.title and loaded; the code is paired with title later in applyCaptureIntent.
     */
    public void startKeyCapture(int which) {

        String[] keys = getResources().getStringArray(R.array.hidkeys);
        boolean okay = true;

        if(which >=0  && which < keys.length) {

            for(int i=0;i<Settings2.getInstance().includeList.size();i++)
                if(keys[which].equalsIgnoreCase(Settings2.getInstance().includeList.get(i))) {
                    Toast.makeText(getApplicationContext(), "This Key Code has already been captured.  Please delete the code to capture it again.", Toast.LENGTH_LONG).show(); // Remember that can't be 2 seconds LENGTH_LONG
                    okay = false;
                }

            SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enableHID = pm.getBoolean("enableHID", false);

            if(!enableHID) {
                Toast.makeText(getApplicationContext(), "HID mode must be enabled before you can capture codes.", Toast.LENGTH_LONG).show(); // Remember that can't be 2 seconds LENGTH_LONG
                okay=false;
            }

            if(okay) {
                Toast.makeText(getApplicationContext(), "Aim your IR remote at IrUSB receiver and press the key you intent to capture for this Key Code at least 4 times.", Toast.LENGTH_LONG).show(); // Remember that can't be 2 seconds LENGTH_LONG
                Settings2.getInstance().title = keys[which];
                Settings2.getInstance().loaded = true;
            }



        }
    }

    /**
     * Redraws the grid when forced, or when other code has set Settings2.active, and then clears
     * active so the same change is not redrawn again. It always restarts refreshTimer, whose
     * onFinish calls back here with force false, so each call keeps the one-second poll going.
     */
    public void refreshGrid(boolean force)
    {
        if(force || Settings2.getInstance().active) {
            keyGrid.invalidateViews();
            Settings2.getInstance().active = false;
        }

        refreshTimer.start();

    }

    /**
     * Only intents whose boolean extra capcodes is true are handled. The code in capcode is kept
     * only if both it and the pending title are longer than three characters.
     */
    public void applyCaptureIntent() {

        if(getIntent().getBooleanExtra("capcodes", false))
        {

            String s = getIntent().getStringExtra("capcode");
            if(s.length()>3 && Settings2.getInstance().title.length() > 3) {
                // Name and code are both inserted at index 0, so they share an index; grid rows,
                // deletion and saving all rely on that pairing. The new entry's count starts at 0.
                Settings2.getInstance().includeList.add(0,Settings2.getInstance().title);
                Settings2.getInstance().excludeList.add(0,s);
                Settings2.getInstance().offsets.put(Settings2.getInstance().title,0);
                Log.d("HID",String.format("Added code length %d as %s",s.length(),Settings2.getInstance().title));
                Log.d("HID","Code " + s);

                saveCodesToPrefs();
            }

			// title is cleared whether or not the code was kept, so a later code cannot be paired
			// with an old name.
			Settings2.getInstance().title ="";

            refreshGrid(true);

        }

    }

    /**
     * Writes both parallel lists, under HIDkey and HIDhexcode, each as one string in PrefStore's
     * separator-joined form.
     */
    public void saveCodesToPrefs()
    {
        PrefStore ps = new PrefStore(getApplicationContext());
        ps.putList("HIDkey",Settings2.getInstance().includeList);
        ps.putList("HIDhexcode",Settings2.getInstance().excludeList);
    }

    /**
     * Turns a stored key back into a full hidkeys entry by a case-insensitive prefix match. It
     * returns the first entry, in array order, that starts with value, or null if none does.
     * Because Save uploads only the first word of each name, this expands that word back to the
     * full entry. A short or empty value matches the first entry that fits.
     */
    public String findKeyName(String value) {

        String[] keys = getResources().getStringArray(R.array.hidkeys);

        for(int i=0;i< keys.length;i++)
            if(keys[i].toLowerCase().startsWith(value.toLowerCase()))
                return keys[i];

        return null;
    }

    /**
     * refreshTimer is created and started before applyCaptureIntent runs, because refreshGrid
     * restarts the timer and would fail if it did not exist yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rxcactivity);

        saveButton = findViewById(R.id.button1);

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Both cloud save and user cloud load depend on Settings2.verbose, while the
                // default load on button3 does not check it.
                if(!Settings2.getInstance().verbose)
                    return;

                AlertDialog.Builder alert = new AlertDialog.Builder(RXCActivity.this, R.style.MyIRDialogStyle);

                alert.setMessage("Saved name for this device");
                alert.setTitle("Save to cloud");

                final EditText input = new EditText(RXCActivity.this);

                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                alert.setView(input);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Empty or one-character names are ignored with no message, and the dialog
                        // just closes.
                        if(input.getText().toString().length() > 1) {

                            String k = input.getText().toString();

                            // This strips every run of non-word characters from the device
                            // name, so that the name can be used as one database path segment. For
                            // example, "Living Room!" becomes "LivingRoom".
                            Pattern p = Pattern.compile("\\W+");
                            k = p.matcher(k).replaceAll("");

                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            // The layout is users/<uid>/remotes/<device>/<key>/hexdata, which is
                            // the same shape that both load handlers read back.
                            DatabaseReference reference = FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/remotes");

                           for(int i=0;i<Settings2.getInstance().includeList.size();i++) {
                               // Only the first space-separated word of each key name becomes the
                               // database key; findKeyName expands it again on load. For example,
                               // a name "Play Pause" is uploaded as "Play".
                               String s = (Settings2.getInstance().includeList.get(i)).split(" ")[0];

                               if(s.length() > 0) {
                                   String v = Settings2.getInstance().excludeList.get(i);


                                   // Each key is written separately. Other keys already stored
                                   // under the same device name are left in place, so saving
                                   // merges with an earlier save of that name rather than
                                   // replacing it.
                                   reference.child(k).child(s).child("hexdata").setValue(v);

                               }

                           }

                        }
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.create().show();


            }
        });

        cloudLoadButton = findViewById(R.id.button2);

        cloudLoadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(!Settings2.getInstance().verbose)
                    return;

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/remotes");

                ValueEventListener listener = new ValueEventListener() {

                    @Override
                    public void onCancelled(DatabaseError d)
                    {
                        Log.w("HID", "loadPost:onCancelled", d.toException());
                    }

                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {

                        // Device names are inserted at index 0, so the picker lists them in
                        // reverse of the snapshot's child order.
                        ArrayList<String> devices = new ArrayList<String>();

                        for (DataSnapshot child : snapshot.getChildren())
                            devices.add(0,child.getKey());

                        AlertDialog.Builder alert = new AlertDialog.Builder(RXCActivity.this, R.style.MyIRDialogStyle);
                        alert.setTitle("Select device to load");

                        //Create sequence of items
                        final String[] deviceNames = devices.toArray(new String[0]);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RXCActivity.this, android.R.layout.select_dialog_singlechoice);

                        for(int i=0;i<deviceNames.length;i++) {
                            // "Unknown" appears only for a name made entirely of whitespace,
                            // because split then returns an empty array. An empty name gives one
                            // empty part instead.
                            String[] parts = deviceNames[i].split("\\s+");

                            if (parts.length > 0)
                                adapter.add(parts[0]);
                            else
                                adapter.add("Unknown");
                        }

                        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Loading replaces the lists rather than merging into them.
                                // offsets is not cleared, and each loaded name gets a count of 0.
                                Settings2.getInstance().includeList.clear();
                                Settings2.getInstance().excludeList.clear();

                                for (DataSnapshot child : snapshot.child(deviceNames[which]).getChildren()) {

                                    // Keys with no matching hidkeys entry are skipped for both
                                    // lists together, so the lists stay the same length.
                                    String s = findKeyName(child.getKey());

                                    if(s != null) {
                                        Settings2.getInstance().includeList.add(0, s);
                                        Settings2.getInstance().offsets.put(s, 0);
                                        Settings2.getInstance().excludeList.add(0, child.child("hexdata").getValue().toString());
                                    }

                                }
                                Log.d("HID","Loaded " + Settings2.getInstance().includeList.size() + " codes");

                                // Saved at once, so the loaded set replaces the stored set in
                                // preferences.
                                saveCodesToPrefs();
                                refreshGrid(true);
                            }
                        });
                        alert.create().show();
                    }

                };

                // Reads the tree once, so later database changes do not open the dialog again.
                reference.addListenerForSingleValueEvent(listener);

            }


        });

        defaultLoadButton = findViewById(R.id.button3);

        defaultLoadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Uses the same picker and loading steps as the user load, but reads the shared
                // remotes/irdata tree and uses no user id.
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference("remotes/irdata");

                ValueEventListener listener = new ValueEventListener() {

                    @Override
                    public void onCancelled(DatabaseError d)
                    {
                        Log.w("HID", "loadPost:onCancelled", d.toException());
                    }

                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {

                        ArrayList<String> devices = new ArrayList<String>();

                        for (DataSnapshot child : snapshot.getChildren())
                            devices.add(0,child.getKey());

                        AlertDialog.Builder alert = new AlertDialog.Builder(RXCActivity.this, R.style.MyIRDialogStyle);
                        alert.setTitle("Select device to load");

                        //Create sequence of items
                        final String[] deviceNames = devices.toArray(new String[0]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RXCActivity.this, android.R.layout.select_dialog_singlechoice);

                        for(int i=0;i<deviceNames.length;i++) {
                            String[] parts = deviceNames[i].split("\\s+");

                            if (parts.length > 0)
                                adapter.add(parts[0]);
                            else
                                adapter.add("Unknown");
                        }

                        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Settings2.getInstance().includeList.clear();
                                Settings2.getInstance().excludeList.clear();

                                for (DataSnapshot child : snapshot.child(deviceNames[which]).getChildren()) {

                                    String s = findKeyName(child.getKey());

                                    if(s != null) {
                                        Settings2.getInstance().includeList.add(0, s);
                                        Settings2.getInstance().offsets.put(s, 0);
                                        Settings2.getInstance().excludeList.add(0, child.child("hexdata").getValue().toString());
                                    }

                                }
                                Log.d("HID","Loaded " + Settings2.getInstance().includeList.size() + " codes");

                                saveCodesToPrefs();
                                refreshGrid(true);
                            }
                        });

                        // Display the alert.
                        alert.create().show();

                    }

                };

                reference.addListenerForSingleValueEvent(listener);

            }


        });

        Button quicksetupb1 = findViewById(R.id.qbutton0);

        quicksetupb1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)

            {
                Toast.makeText(getApplicationContext(), "Use the Add New button to bind your remote control buttons to Keycodes for controlling this device.  The Save and Load buttons allow you to save or load predefined remotes from your NetPlay Cloud account.", Toast.LENGTH_LONG).show(); // Remember that can't be 2 seconds LENGTH_LONG
            }

        });

        keyGrid = findViewById(R.id.gridview);
        gridAdapter = new GridAdapter(this);

        keyGrid.setAdapter(gridAdapter);
        keyGrid.setFocusable(true);

         // Cells are numbered row by row in three columns. Row 0 is the header (positions 0, 1, 2,
         // with 2 as Add New), and row r ≥ 1 holds entry r−1. Position 2 opens the key picker, and
         // any other cell in the third column deletes an entry; for example, position 8 is row 2,
         // which removes index 8/3−1 = 1.
         keyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("HID","Click " + position);

                if(position == 2) {


                    AlertDialog.Builder alert = new AlertDialog.Builder(RXCActivity.this, R.style.MyIRDialogStyle);
                    alert.setTitle("Select KeyCode to capture");

                    // The picker lists hidkeys in array order, so the clicked index matches
                    // keys[which] inside startKeyCapture.
                    String[] keys = getResources().getStringArray(R.array.hidkeys);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RXCActivity.this, android.R.layout.select_dialog_singlechoice);

                    for(int i=0;i<keys.length;i++) {
                        String[] parts = (keys[i]).split("\\s+");

                        if (parts.length > 0)
                            adapter.add(parts[0]);
                        else
                            adapter.add("Unknown");
                    }

                    alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            startKeyCapture(which);

                        }
                    });

                    // Display the alert.
                    alert.create().show();

                }
                else if(position % 3 == 2) {

                    // Both lists drop the same index so that they stay paired. The removed name's
                    // entry in offsets is kept.
                    Settings2.getInstance().includeList.remove((position/3)-1);
                    Settings2.getInstance().excludeList.remove((position/3)-1);

                    PrefStore ps = new PrefStore(getApplicationContext());
                    ps.putList("HIDhexcode", Settings2.getInstance().excludeList);
                    ps.putList("HIDkey", Settings2.getInstance().includeList);


                    refreshGrid(true);

                }

            }
        });


        // A single one-second countdown with no tick work. onFinish calls refreshGrid, which
        // starts the timer again.
        refreshTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long msecs) {

            }

            @Override
            public void onFinish() {

                refreshGrid(false);

            }

        };
        refreshTimer.start();

        applyCaptureIntent();

    }

    @Override
    protected void onDestroy() {
        // Stops the poll so that onFinish cannot touch the grid after the activity is gone.
        if(refreshTimer != null)
            refreshTimer.cancel();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // applyCaptureIntent reads getIntent(), so without setIntent it would handle the old
        // launching intent again.
        setIntent(i);

        applyCaptureIntent();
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
     * Builds the grid from includeList on the fly. getCount returns three cells per entry plus a
     * header row, so 2 entries give 9 cells. Every cell is a TextView, reused when convertView is
     * one. getItem and getItemId return null and 0, so clicks are handled by position alone.
     */
    public class GridAdapter extends BaseAdapter
    {
        private Context appContext;

        public GridAdapter(Context a) {
            appContext = a;
        }

        @Override
        public int getCount() {

            return Settings2.getInstance().includeList.size()*3 + 3;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView textView = null;

            // j is the column: 0 for the name, 1 for the count, 2 for the action.
            int j = position % 3;

            if (j < 2) {
                if (convertView != null && convertView instanceof TextView) {
                    textView = (TextView) convertView;
                } else {
                    textView = new TextView(appContext);
                }

                textView.setTextColor(Color.WHITE);
                textView.setFocusable(false);

                if (position == 0)
                    textView.setText("Key Code");
                else if (position == 1)
                    textView.setText("RX count");
                else if (j == 0) {
                    // Row position/3 shows entry (position/3)−1; for example, position 6 is row 2,
                    // column 0, which is entry 1. Only the first word of the name is shown.
                    String[] parts = Settings2.getInstance().includeList.get((position / 3) - 1).split("\\s+");

                    if (parts.length > 0)
                        textView.setText(parts[0]);
                    else
                        textView.setText("Unknown");
                } else if (j == 1) {
                    // The count is looked up in offsets by the full name, and a name with no entry
                    // shows 0.
                    if (Settings2.getInstance().offsets.get(Settings2.getInstance().includeList.get((position / 3) - 1)) != null)
                        textView.setText(Settings2.getInstance().offsets.get(Settings2.getInstance().includeList.get((position / 3) - 1)).toString());
                    else
                        textView.setText("0");
                }

            } else {
                if (convertView != null && convertView instanceof TextView) {
                    textView = (TextView) convertView;
                } else {
                    textView = new TextView(appContext);
                }

                textView.setTextColor(Color.RED);
                textView.setFocusable(false);

                // Position 2 is the Add New cell in the header row. Every other cell in the third
                // column shows Delete.
                if(position == 2)
                    textView.setText("Add New");
                else if(j == 2)
                    textView.setText("Delete");

            }

            return textView;

        }
    }

}
