/*
 * Manages per-device lists of IR codes in two tables, TX and RX, held in the Settings2 singleton
 * maps groupMembers and groupTags, each keyed by a device id. Every entry is one string, "name
 * data", where the first space-separated token is the code name. onCreate wires the buttons and
 * populateDevices picks selectedDeviceId. The grid adapter then renders whichever table the TX/RX
 * radio selects. A capture is armed by captureCode, and the result comes back in a later intent
 * read by handleCaptureIntent. Each change goes through saveCodes, which writes local preferences
 * and then mirrors names to the Firebase Realtime Database. A one-second timer polls
 * Settings2.ready to redraw the grid.
 */
package com.brileno.irusb;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen state is split between these fields and the shared Settings2 instance, which the IR
 * service side also reads and writes; the grid, capture flow and cloud sync all key off
 * selectedDeviceId plus the radio choice.
 */
public class CloudActivity extends Activity {
	private Button saveToCloudButton;
	private Button loadRemotesButton;
	private Button loadSharedButton;
	/**
	 * Holds only the latest login-status delay so repeated taps on the connect button leave one
	 * pending update; cancelled in onDestroy.
	 */
	private CountDownTimer loginTimer;
	/**
	 * Re-armed by every refreshView call, so it acts as a once-per-second poll of Settings2.ready
	 * while the activity lives.
	 */
	private CountDownTimer refreshTimer;
	private TextView loginStateView;
	private FirebaseAuth auth;
	private Spinner deviceSpinner;
	/**
	 * Set to an empty string in onCreate and replaced by populateDevices when labels exist; most
	 * handlers require a length above 4 before they read or change code lists.
	 */
	private String selectedDeviceId;
	private EditText deviceNameEdit;
	private GridView gridView;
    /**
     * Chooses the table everywhere: checked means groupMembers (TX), otherwise groupTags (RX).
     */
    private RadioButton txRadio;
	private RadioButton rxRadio;

	/**
	 * Lays the selected table out as rows of three cells, where position p is row p/3 and column
	 * p%3. Row 0 is a header ("Code Name", blank, "Add New"), and row r from 1 up shows entry r-1
	 * as name, blank, "Delete". Clicks are resolved by position in the grid's item listener, not
	 * through getItem.
	 */
	public class CodeGridAdapter extends BaseAdapter {
		private Context context;

		public CodeGridAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Three header cells plus three per entry, so a device with 2 entries yields 9 cells;
			// a short device id or a missing list shows only the header.
			if (selectedDeviceId.length() < 4) return 3;
			if (txRadio.isChecked()) {
				if (Settings2.getInstance().groupMembers.get(selectedDeviceId) == null) return 3;
				return 3 + 3*Settings2.getInstance().groupMembers.get(selectedDeviceId).size();
			} else {
				if (Settings2.getInstance().groupTags.get(selectedDeviceId) == null) return 3;
				return 3 + 3*Settings2.getInstance().groupTags.get(selectedDeviceId).size();
			}

		}

		@Override
		public Object getItem(int position) {
			// Cells carry no backing object; onItemClick works from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			switch (position % 3) {
			// Columns 0 and 1 fall through to share the white, non-focusable TextView setup.
			case 0:			// 0 is the Summary column on the left
			case 1:			// Second textview is the right hand side of each row
				// A recycled view is reused only when it is a TextView; otherwise a new one is
				// built.
				if (convertView == null || !(convertView instanceof TextView)) {
					// if it's not recycled, initialize some attributes
					textView = new TextView(context);
				} else {
					textView = (TextView) convertView;
				}
				textView.setTextColor(Color.WHITE);
				textView.setFocusable(false);
				if (position == 0) {
					textView.setText("Code Name");
				} else if ((position % 3) == 1) {
					textView.setText("");
				} else {
					if ((position % 3) == 0) {
						if (txRadio.isChecked()) {
							// Entry index is row minus one: position 6 is row 2, so it shows entry
							// 1, cut to the text before the first space.
							textView.setText(Settings2.getInstance().groupMembers.get(selectedDeviceId).get((position/3) - 1).split(" ")[0]);
						} else {
							textView.setText(Settings2.getInstance().groupTags.get(selectedDeviceId).get((position/3) - 1).split(" ")[0]);
						}
					}
				}
				break;
			case 2:
				if (convertView == null || !(convertView instanceof TextView)) {
					// if it's not recycled, initialize some attributes
					textView = new TextView(context);
				} else {
					textView = (TextView) convertView;
				}
				textView.setTextColor(Color.RED);
				textView.setFocusable(false);
				// Position 2 is the header's action cell; onItemClick treats it as the start of a
				// new capture.
				if (position == 2) {
					textView.setText("Add New");
				} else {
					if ((position % 3) == 2) {
						// Every later third-column cell is a delete action for its row's entry.
						textView.setText("Delete");
					}
				}
				break;
			}
			return textView;
		}

	}

	/**
	 * Arms a capture for the chosen code name; nothing is stored here except the name in
	 * Settings2.summary. Later, the captured data arrives as an intent and handleCaptureIntent
	 * pairs it with that summary. Every check runs in turn, so more than one toast can show, and
	 * any failure blocks arming.
	 */
	public void captureCode(String summary) {
		if (CloudActivity.this.selectedDeviceId.length() < 4) {
			Toast.makeText(getApplicationContext(), "Must first select a valid IrUSB device", Toast.LENGTH_LONG).show();
		} else {
			// Strips every run of non-word characters, so "Vol Up!" becomes "VolUp"; the name must
			// hold no spaces because the space splits name from data in each entry.
			Pattern pattern = Pattern.compile("\\W+");
			Matcher matcher = pattern.matcher(summary);
			while (matcher.find()) { // find next match
				// Pattern.quote makes the matched punctuation literal inside replaceAll, which
				// would otherwise treat it as regex syntax.
				summary = summary.replaceAll(Pattern.quote(matcher.group()), "");
			}
			boolean cleared = true;
			if (summary.length() < 1) {
				Toast.makeText(getApplicationContext(), "Name must be at least 1 character, no spaces", Toast.LENGTH_LONG).show();
				cleared = false;
			} else {
				if (txRadio.isChecked()) {	// checked for TX, not RX table
					// An empty list is created for the device as a side effect even when the
					// capture is later refused.
					if (Settings2.getInstance().groupMembers.get(selectedDeviceId) == null) {
						Settings2.getInstance().groupMembers.put(selectedDeviceId, new ArrayList<String>());
					}
					for (int i = 0; i < Settings2.getInstance().groupMembers.get(selectedDeviceId).size(); i++) {
						// Matching on name plus a space stops "Vol" from being counted as a
						// duplicate of "VolUp".
						if (Settings2.getInstance().groupMembers.get(selectedDeviceId).get(i).startsWith(summary + " ")) {
							Toast.makeText(getApplicationContext(), "This Code Name has already been captured.  Please delete the code to capture it again.", Toast.LENGTH_LONG).show();
							cleared = false;
						}
					}
				} else {
					if (Settings2.getInstance().groupTags.get(selectedDeviceId) == null) {
						Settings2.getInstance().groupTags.put(selectedDeviceId, new ArrayList<String>());
					}
					for (int i = 0; i < Settings2.getInstance().groupTags.get(selectedDeviceId).size(); i++) {
						if (Settings2.getInstance().groupTags.get(selectedDeviceId).get(i).startsWith(summary + " ")) {
							Toast.makeText(getApplicationContext(), "This Code Name has already been captured.  Please delete the code to capture it again.", Toast.LENGTH_LONG).show();
							cleared = false;
						}
					}
				}
			}
			// Capture needs the receive mode flag from default preferences; without it no code
			// would arrive.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean rxEnabled = preferences.getBoolean("enableRX", false);
			if (rxEnabled != true) {
				Toast.makeText(getApplicationContext(), "RX mode must be enabled before you can capture codes.", Toast.LENGTH_LONG).show();
				cleared = false;
			}
			if (cleared == true) {
				Toast.makeText(getApplicationContext(), "Aim your IR remote at IrUSB receiver and press the key you intent to capture for this Code Name at least 4 times.", Toast.LENGTH_LONG).show();
				// handleCaptureIntent uses summary as the name of the next captured entry and then
				// clears it.
				Settings2.getInstance().summary = summary;
				Settings2.getInstance().initialized = true;
			}
		}
	}
	
	/**
	 * The spinner lists the values of Settings2.labels, and those values are used directly as
	 * device ids. The selection listener rebuilds the same array to map a position back to an id,
	 * relying on the same iteration order. populateDevices selects the first device and fills the
	 * name field from its alias or "Device_" plus the id.
	 */
	public void populateDevices() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, Settings2.getInstance().labels.values().toArray(new String[0]));
		deviceSpinner.setAdapter(adapter);
		deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedDeviceId = Settings2.getInstance().labels.values().toArray(new String[0])[position];
				Log.d("Cloud", "Selected position " + position + " devid " + selectedDeviceId);
				refreshView(true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (Settings2.getInstance().labels.values().size() > 0) {
			deviceSpinner.setSelection(0);
			// With no labels the previous id is kept, which is empty after onCreate, so every
			// device-dependent action stays disabled.
			selectedDeviceId = Settings2.getInstance().labels.values().toArray(new String[0])[0];		// Always need a selected device id
		}
		String devname = "Device_" + selectedDeviceId;
		if (Settings2.getInstance().aliases.get(selectedDeviceId) != null) {
			devname = Settings2.getInstance().aliases.get(selectedDeviceId);
		}
		deviceNameEdit.setText(devname);
		refreshView(true);
	}

	public void refreshView(boolean force) {
		// A forced call always redraws; the timer's unforced call redraws only when another
		// component has set ready, and the flag is cleared so each signal causes one redraw.
		if (force || Settings2.getInstance().ready) {
			gridView.invalidateViews();
			Settings2.getInstance().ready = false;
		}
		refreshTimer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Whatever button was tapped, the grid is rebuilt, because the adapter reads txRadio directly
	 * on every draw.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();
		// Check which radio button was clicked
		switch(view.getId()) {
		case R.id.radio_rxcodes:
			if (checked) {
				refreshView(true);
			}
			break;
		case R.id.radio_txcodes:
			if (checked) {
				refreshView(true);
			}
			break;
		}
		refreshView(true);
	}

	/**
	 * Refreshes the login label and resets the device selection to the first label each time the
	 * screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateLoginState();
		populateDevices();
	}
	
	/**
	 * Stopping both timers keeps their onFinish callbacks from touching views after the activity
	 * is gone.
	 */
	@Override
	protected void onDestroy() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		if (loginTimer != null) {
			loginTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The label has three states read from Settings2: both verbose and debugMode set reads as
	 * logged in and verified, verbose alone as logged in but unverified, and anything else as
	 * logged out.
	 */
	public void updateLoginState() {
		if (Settings2.getInstance().verbose && Settings2.getInstance().debugMode) {
			loginStateView.setText("Logged in to NetPlay Cloud");
			loginStateView.setTextColor(getResources().getColor(R.color.green));			
		} else if (Settings2.getInstance().verbose){
			loginStateView.setText("Logged in to NetPlay Cloud but email not verified");					
			loginStateView.setTextColor(getResources().getColor(R.color.red));			
		} else {
			loginStateView.setText("Logged out from NetPlay Cloud");
			loginStateView.setTextColor(getResources().getColor(R.color.red));			
		}
	}
	
	/**
	 * Persists every device, not only the selected one, under keys devname_<id>, txcodes_<id> and
	 * rxcodes_<id>. It then pushes to the cloud and redraws, so each edit path ends in one call
	 * here.
	 */
	public void saveCodes() {
		PrefStore pr = new PrefStore(getApplicationContext());
		for (String devid : Settings2.getInstance().aliases.keySet()) {
			pr.putString("devname_" + devid, Settings2.getInstance().aliases.get(devid));
		}
		for (String devid : Settings2.getInstance().groupMembers.keySet()) {
			pr.putList("txcodes_" + devid, Settings2.getInstance().groupMembers.get(devid));
		}
		for (String devid : Settings2.getInstance().groupTags.keySet()) {
			pr.putList("rxcodes_" + devid, Settings2.getInstance().groupTags.get(devid));
		}

		syncToCloud();
		refreshView(true);
	}


	/**
	 * Runs only when Settings2.verbose is set, and writes under
	 * users/<uid>/devices/<name>/DT/devids/<devId>. Only devices present in labels are written,
	 * and only code names are sent, joined with leading spaces. For example, entries "Power AB12"
	 * and "Mute CD34" become " Power Mute".
	 */
	public void syncToCloud() {
		if (Settings2.getInstance().verbose) {
			FirebaseUser user = auth.getCurrentUser();
			FirebaseDatabase database = FirebaseDatabase.getInstance();
			DatabaseReference myRef = database.getReference("users/" + user.getUid() + "/devices/" + Settings2.getInstance().name + "/DT");
			for (String devId : Settings2.getInstance().labels.values()) {
				String devname = "Device_" + devId;
				if (Settings2.getInstance().aliases.get(devId) != null) {
					devname = Settings2.getInstance().aliases.get(devId);
				}
				String txcodes = "";
				if (Settings2.getInstance().groupMembers.get(devId) != null) {
					for (int i = 0; i < Settings2.getInstance().groupMembers.get(devId).size(); i++) {
						txcodes += " " + Settings2.getInstance().groupMembers.get(devId).get(i).split(" ")[0];
					}
				}
				String rxcodes = "";
				if (Settings2.getInstance().groupTags.get(devId) != null) {
					for (int i = 0; i < Settings2.getInstance().groupTags.get(devId).size(); i++) {
						rxcodes += " " + Settings2.getInstance().groupTags.get(devId).get(i).split(" ")[0];
					}
				}
				myRef.child("devids").child(devId).child("name").setValue(devname);
				myRef.child("devids").child(devId).child("txcodes").setValue(txcodes);
				myRef.child("devids").child(devId).child("rxcodes").setValue(rxcodes);
			}
			// Reset the pending TX/RX commands of this device
			myRef = database.getReference("users/" + user.getUid() + "/devices/" + Settings2.getInstance().name);
			myRef.child("TX").child("commandToSend").setValue("");
			myRef.child("TX").child("SendCnt").setValue("0");
			myRef.child("RX").child("commandToRecv").setValue("");
			myRef.child("RX").child("RecvCnt").setValue("0");
		} else {
			Toast.makeText(getApplicationContext(), "Not connected to cloud.  Your changes will not be reflected online until you connect and save a new code.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Order matters here. loginStateView must exist before updateLoginState, and the radios are
	 * assigned before the grid adapter is attached. refreshTimer is created before
	 * populateDevices, whose refreshView call starts it. handleCaptureIntent runs last because it
	 * needs both the selected device and the radio state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudactivity);
		selectedDeviceId = "";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Placeholder defaults fill the fields when nothing has been saved yet.
		String savedUsername = preferences.getString("uname", "username");
		String savedPassword = preferences.getString("pw", "password");


		
		loginStateView = findViewById(R.id.loginstate);
		updateLoginState();
				
		auth = FirebaseAuth.getInstance();
		deviceSpinner = findViewById(R.id.devid_spinner);
		deviceNameEdit = findViewById(R.id.devname);

		Button qmarkButton = findViewById(R.id.qbutton0);
		qmarkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "Enter your NetPlay Cloud email and password here to create a persistent connection to the NetPlay Cloud server.  If you would control cloud devices using an IR remote, create the RX codes below that you will forward to your cloud account.  If you would like to send IR from Cloud apps to your devices, setup the TX codes below.  Each IrUSB device can have different RX and TX codes.  Remote codes can also be saved and loaded from your NetPlay Cloud account to make configuration of multiple apps easier.", Toast.LENGTH_LONG).show();
			}
		});

		final EditText usernameEdit = findViewById(R.id.username);
		final EditText passwordEdit = findViewById(R.id.password);
		usernameEdit.setText(savedUsername);
		passwordEdit.setText(savedPassword);
		
		// Saves the typed credentials, turns on cloud mode and starts IRService. From Android O
		// onward the service is started through startForegroundService. The login label is re-read
		// after one second instead of immediately.
		Button runtimeButton = findViewById(R.id.button0);
		runtimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("uname", usernameEdit.getText().toString());
				spe.putString("pw", passwordEdit.getText().toString());
				spe.putBoolean("enableCloud", true);			// Saved credentials, forcing to NetPlay Cloud mode
				spe.apply();
				Intent intent = new Intent(getApplicationContext(), IRService.class);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					startService(intent);
				} else {
					CloudActivity.this.startForegroundService(intent);
				}
				// Wait a second, then update login status.
				if (loginTimer != null) {
					loginTimer.cancel();
				}
				loginTimer = new CountDownTimer(1000, 1000) {
					public void onFinish() {
						updateLoginState();
					}
					public void onTick(long arg0) {
					}
				};
				loginTimer.start();
			}
		});
		
		runtimeButton = findViewById(R.id.button01);
		// Verification mail is only sent when Settings2.verbose marks a signed-in state; the toast
		// is shown in both cases.
		runtimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = "Must be Logged in first!";
				if (Settings2.getInstance().verbose) {
					FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
					user.sendEmailVerification();
					        text = "Verification email send, you must click on the link in the email to activate your account";
				}
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});

		runtimeButton = findViewById(R.id.button02);
		runtimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Light checks only: an "@" and more than 5 characters for the email, more than 2
				// for the password; the result callback always refreshes the label.
				if (usernameEdit.getText().toString().contains("@") && usernameEdit.getText().toString().length() > 5 && passwordEdit.getText().toString().length() > 2) {
					auth.createUserWithEmailAndPassword(usernameEdit.getText().toString(), passwordEdit.getText().toString())
					        .addOnCompleteListener(new OnCompleteListener<Object>() {
					            @Override
					            public void onComplete(Task<Object> task) {

					                Log.d("Cloud", "createUserWithEmail:onComplete:" + task.isSuccessful());

					                // If it fails, display a message to the user.
					                if (!task.isSuccessful()) {
					                    Toast.makeText(getApplicationContext(), "Authentication failed.",
					                            Toast.LENGTH_SHORT).show();
					                }
					                updateLoginState();
					            }
					        });
				} else {
					Toast.makeText(getApplicationContext(), "Must enter a valid email and password", Toast.LENGTH_SHORT).show();					
				}
			}
		});

		runtimeButton = findViewById(R.id.button03);
		runtimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Password reset needs the same email check; success is only logged, with no
				// toast.
				if (usernameEdit.getText().toString().contains("@") && usernameEdit.getText().toString().length() > 5) {
					auth.sendPasswordResetEmail(usernameEdit.getText().toString())
					        .addOnCompleteListener(new OnCompleteListener<Void>() {
					            @Override
					            public void onComplete(Task<Void> task) {
					                if (task.isSuccessful()) {
					                    Log.d("Cloud", "Email sent.");
					                }
					            }
					        });
				} else {
					Toast.makeText(getApplicationContext(), "Must enter a valid email", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Handling for 'save code to cloud' - save remote from device to online account
		saveToCloudButton = findViewById(R.id.button1);
		// Uploads the selected table as a named remote under users/<uid>/remotes/<name>; requires
		// the verbose flag and a device id longer than 4.
		saveToCloudButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Settings2.getInstance().verbose) {
					if (selectedDeviceId.length() > 4) {
						AlertDialog.Builder alert = new AlertDialog.Builder(CloudActivity.this, R.style.MyIRDialogStyle);
						alert.setMessage("Saved name for this device");
						alert.setTitle("Save to cloud");
						final EditText input = new EditText(CloudActivity.this);
						input.setImeOptions(EditorInfo.IME_ACTION_DONE);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						input.setLayoutParams(layoutParams);

						alert.setView(input);

						alert.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The length test runs on the raw input, before
										// non-alphanumeric characters are removed on the next
										// lines.
										if (input.getText().toString().length() > 1) {
											String summary = input.getText().toString();
											summary = summary.replaceAll("[^a-zA-Z0-9]", "");		// keep only letters and digits
											FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
											DatabaseReference reference = FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/remotes");
											// Upload a saved remote from the device
											ArrayList<String> codes;
											if (txRadio.isChecked()) {
												codes = Settings2.getInstance().groupMembers.get(selectedDeviceId);
											} else {
												codes = Settings2.getInstance().groupTags.get(selectedDeviceId);
											}
											if (codes != null) {
												for (int i = 0; i < codes.size(); i++) {
													String name = codes.get(i).split(" ")[0];
													if (name.length() > 0) {
														// Data is everything after the first space, so
														// "Power AB12" stores "AB12" under Power/hexdata; an
														// entry starting with a space has an empty name and
														// is skipped.
														String hexdata = codes.get(i).substring(name.length() + 1);
														reference.child(summary).child(name).child("hexdata").setValue(hexdata);
													}
												}
											}

										}
									}
								});

						alert.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Canceled.
									}
								});

						alert.create().show();
					}
				}
			}
		});

		// Handling for load remotes button - remotes saved in the user's cloud account
		loadRemotesButton = findViewById(R.id.button2);
		// Reads the user's saved remotes once and offers them in a single-choice dialog. The
		// chosen remote replaces the whole selected table for this device, and the change is saved
		// and synced.
		loadRemotesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Settings2.getInstance().verbose) {
					if (selectedDeviceId.length() > 4) {
						FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
						DatabaseReference reference = FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/remotes");
						reference.addListenerForSingleValueEvent(new ValueEventListener() {
									@Override
									public void onCancelled(DatabaseError databaseError) {
										Log.w("Cloud", "loadPost:onCancelled",
												databaseError.toException());
									}

									@Override
									public void onDataChange(DataSnapshot dataSnapshot) {
										ArrayList<String> names = new ArrayList<String>();
										for (final DataSnapshot child : dataSnapshot
												.getChildren()) {
											// Keys are prepended, so the dialog lists remotes in
											// reverse snapshot order; namearray keeps that order
											// so the tapped index maps back to the same key.
											names.add(0, child.getKey());
										}
										AlertDialog.Builder alert = new AlertDialog.Builder(CloudActivity.this, R.style.MyIRDialogStyle);
										alert.setTitle("Select device to load");
										final String[] namearray = names.toArray(new String[0]);
										ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
												CloudActivity.this, android.R.layout.select_dialog_singlechoice);
										for (int i = 0; i < namearray.length; i++) {
											String[] words = namearray[i].split("\\s+");		// first word is the label
											arrayAdapter.add((words.length > 0) ? words[0] : "Unknown");
										}
										alert.setAdapter(arrayAdapter,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														ArrayList<String> newcodes = new ArrayList<String>();
														for (final DataSnapshot child2 : dataSnapshot
																.child(namearray[which]).getChildren()) {
															String code = child2.getKey();
															String hexdata = child2.child("hexdata").getValue().toString();
															// Prepending reverses the snapshot's code order in
															// the stored list; each entry is rebuilt in the
															// "name data" form the rest of the screen expects.
															newcodes.add(0, code + " " + hexdata);
														}
														if (txRadio.isChecked()) {	// checked for TX, not RX table
															Settings2.getInstance().groupMembers.put(selectedDeviceId, newcodes);
														} else {
															Settings2.getInstance().groupTags.put(selectedDeviceId, newcodes);
														}
														Log.d("Cloud", "Loaded "+newcodes.size() + " codes");
														saveCodes();
													}
												});

										alert.create()
										.show();
									}
								});
					}
				}
			}
		});

		// Handling for load shared remotes
		loadSharedButton = findViewById(R.id.button3);
		// Same flow as the personal remotes, but it reads the shared remotes/irdata branch and
		// does not check the verbose flag.
		loadSharedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedDeviceId.length() > 4) {
					DatabaseReference reference = FirebaseDatabase.getInstance().getReference("remotes/irdata");
					reference.addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onCancelled(DatabaseError databaseError) {
									Log.w("Cloud", "loadPost:onCancelled",
											databaseError.toException());
								}

								@Override
								public void onDataChange(DataSnapshot dataSnapshot) {
									ArrayList<String> names = new ArrayList<String>();
									for (final DataSnapshot child : dataSnapshot
											.getChildren()) {
										names.add(0, child.getKey());
									}
									AlertDialog.Builder alert = new AlertDialog.Builder(CloudActivity.this, R.style.MyIRDialogStyle);
									alert.setTitle("Select device to load");
									final String[] namearray = names.toArray(new String[0]);
									ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
											CloudActivity.this, android.R.layout.select_dialog_singlechoice);
									for (int i = 0; i < namearray.length; i++) {
										String[] words = namearray[i].split("\\s+");		// first word is the label
										arrayAdapter.add((words.length > 0) ? words[0] : "Unknown");
									}
									alert.setAdapter(arrayAdapter,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													ArrayList<String> newcodes = new ArrayList<String>();
													for (final DataSnapshot child2 : dataSnapshot
															.child(namearray[which]).getChildren()) {
														String code = child2.getKey();
														String hexdata = child2.child("hexdata").getValue().toString();
														newcodes.add(0, code + " " + hexdata);
													}
													if (txRadio.isChecked()) {	// checked for TX, not RX table
														Settings2.getInstance().groupMembers.put(selectedDeviceId, newcodes);
													} else {
														Settings2.getInstance().groupTags.put(selectedDeviceId, newcodes);
													}
													Log.d("Cloud", "Loaded "+newcodes.size() + " codes");
													saveCodes();
												}
											});

									alert.create()
									.show();
								}
							});
				}
			}
		});			

		txRadio = findViewById(R.id.radio_txcodes);
		rxRadio = findViewById(R.id.radio_rxcodes);
		// TX is the starting table on every creation.
		txRadio.setChecked(true);
		rxRadio.setChecked(false);


		// Handle add/update for device names, trying to keep them a little more human readable
		Button addButton = findViewById(R.id.button4);
		// Stores the typed name as the alias for the selected device; saveCodes writes it to
		// devname_<id> and to the cloud name field.
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedDeviceId.length() > 4) {
					Settings2.getInstance().aliases.put(selectedDeviceId, deviceNameEdit.getText().toString());
					saveCodes();
				}
			}
		});

		
		gridView = findViewById(R.id.gridview);
		gridView.setAdapter(new CodeGridAdapter(this));
		gridView.setFocusable(true);
		// Position 2 opens the capture picker. Any other third-column cell deletes entry
		// (position/3)-1, so position 5 removes entry 0 and position 8 removes entry 1. The save
		// and redraw run even when no device is selected.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					android.view.View v, int position, long id) {
				Log.d("Cloud", "Click "+position);
				if (position == 2) {
					// Capture code button, pick the code name from a pop-up
					AlertDialog.Builder alert = new AlertDialog.Builder(CloudActivity.this, R.style.MyIRDialogStyle);
					alert.setTitle("Select CodeName to capture");
					final String[] namearray = getResources().getStringArray(R.array.allkeys);
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
							CloudActivity.this, android.R.layout.select_dialog_singlechoice);
					for (int i = 0; i < namearray.length; i++) {
						String[] words = namearray[i].split("\\s+");		// first word is the label
						arrayAdapter.add((words.length > 0) ? words[0] : "Unknown");
					}
					alert.setAdapter(arrayAdapter,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The full array string is passed, not the first word shown in
									// the list; captureCode then removes its spaces and
									// punctuation.
									captureCode(namearray[which]);
								}
							});
					alert.create().show();
				} else if ((position % 3) == 2) {
					if (selectedDeviceId.length() > 4) {
						if (txRadio.isChecked()) {	// checked for TX, not RX table
							Settings2.getInstance().groupMembers.get(selectedDeviceId).remove((position/3) - 1);
						} else {
							Settings2.getInstance().groupTags.get(selectedDeviceId).remove((position/3) - 1);
						}
					}
					saveCodes();
					refreshView(true);
				}
			}
		});
		
		// Each finish calls refreshView(false), which starts the timer again, so redraws happen
		// within about a second of Settings2.ready being set.
		refreshTimer = new CountDownTimer(1000, 1000) {
			public void onTick(long arg0) {
			}

			public void onFinish() {
				refreshView(false);
			}
		};
		refreshTimer.start();

		populateDevices();
		handleCaptureIntent();
	}  // End of OnCreate

	/**
	 * Consumes one captured code when the intent carries the capcodes flag and a capcode string.
	 * It stores the entry only if the code is over 3 characters, a summary is armed and a device
	 * is selected. The new entry goes to the front of the table chosen by the radio.
	 */
	public void handleCaptureIntent() {
		if (getIntent().getBooleanExtra("capcodes", false)) {
			String newcode = getIntent().getStringExtra("capcode");
			if ((newcode.length() > 3) && (Settings2.getInstance().summary.length() > 0) && (selectedDeviceId.length() > 4)) {
				if (txRadio.isChecked()) {	// checked for TX, not RX table
					if (Settings2.getInstance().groupMembers.get(selectedDeviceId) == null) {
						Settings2.getInstance().groupMembers.put(selectedDeviceId, new ArrayList<String>());
					}
					Settings2.getInstance().groupMembers.get(selectedDeviceId).add(0, Settings2.getInstance().summary + " " + newcode);
				} else {
					if (Settings2.getInstance().groupTags.get(selectedDeviceId) == null) {
						Settings2.getInstance().groupTags.put(selectedDeviceId, new ArrayList<String>());
					}
					Settings2.getInstance().groupTags.get(selectedDeviceId).add(0, Settings2.getInstance().summary + " " + newcode);
				}
				Log.d("Cloud", String.format("Added code length %d as %s", newcode.length(), Settings2.getInstance().summary));
				Log.d("Cloud", "Code "+newcode);
				saveCodes();
			}
			// Clearing summary whenever the flag is present disarms the capture, so one capture
			// intent is used at most once.
			Settings2.getInstance().summary = "";
			refreshView(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop sets auth to null, so it is fetched again when the activity restarts.
		if (auth == null) {
			auth = FirebaseAuth.getInstance();		// onStop drops it, restore after a restart
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		auth = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed because handleCaptureIntent reads getIntent(); without it the
		// earlier intent's extras would be read again.
		setIntent(intent);
		handleCaptureIntent();
	}
	
}
