/*
 * Runs a long-lived foreground service that owns the USB sink object, holds a partial wake lock,
 * and passes work to the sink from start intents and, when enabled in preferences, from a Firebase
 * Realtime Database command node. On the first start, onStartCommand creates the sink, names the
 * device and loads HID lists, aliases and groups from preferences into the Settings2 singleton. It
 * then sends the intent's device attach or detach, or its action flags, to the sink, and starts or
 * stops the cloud link. Cloud state is shared through the auth, database, commandRef and
 * commandListener fields and the verbose and debugMode flags in Settings2. shutdownCloud resets
 * all of these, and onDestroy calls it after closing the sink and releasing the wake lock.
 */
package com.brileno.irusb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IRService extends Service {

	private  static String TAG="IRService";
	
	/**
	 * Created once on the first start command; while it is null, setup has not run, and the later
	 * dispatch steps depend on it being set.
	 */
	private irusbsink usbSink=null;
	private PowerManager powerManager=null;
	/**
	 * Partial wake lock acquired during first-start setup and released in onDestroy, so the CPU
	 * stays on while the screen is off.
	 */
	private WakeLock wakeLock=null;
//Firebase
	private FirebaseDatabase database;
	private FirebaseAuth auth;
	private FirebaseAuth.AuthStateListener authListener;

	/**
	 * Listener on the TX/commandToSend node, kept with commandRef so it can be detached before a
	 * new one is attached and during shutdown.
	 */
	private ValueEventListener commandListener;
	private DatabaseReference commandRef;
	/**
	 * Tears down the cloud link. It clears both Settings2 flags so the next start rebuilds the
	 * auth listener, and writes the string False to DT/connected while database and auth are still
	 * set. It then detaches the command listener, removes the auth listener and signs out. It is
	 * called on sign-in failure, on any start where cloud is not active, and from onDestroy.
	 */
	private void shutdownCloud () {
		Settings2.getInstance().verbose=false;
		Settings2.getInstance().debugMode=false;
		if (database!=null && auth!=null)
		{
			DatabaseReference dtRef;
			// Same users/<uid>/devices/<device name>/DT path that the sign-in listener sets to
			// True.
			dtRef= database.getReference("users/" + auth.getCurrentUser().getUid()+"/devices/" + Settings2.getInstance().name+"/DT");
			if (dtRef!=null) {
				dtRef.child("connected").setValue("False");
			}
		}

		if (commandRef!=null && commandListener!=null) commandRef.removeEventListener(commandListener);
		commandRef=null;
		commandListener=null;
		database=null;
		if (this.authListener!=null && this.auth!=null) {
			this.auth.removeAuthStateListener(authListener);
			this.auth.signOut();
			authListener=null;
		}
		this.auth = null;
	}
	/**
	 * Splits a cloud command on carriage returns and runs each piece through the sink in order
	 * with a second argument of 0; each non-null reply goes back through SendCloud. For example,
	 * "A\rB" runs A and then B. Does nothing before the sink exists.
	 */
	private void handleCloudCommands (String cmd) {
		if (usbSink!=null) {
			String commands[]=cmd.split("\r");
			for ( String str : commands ) {
				String rxStr=this.usbSink.exec_command(str,0);
				if (rxStr != null) {
					this.usbSink.SendCloud(rxStr);
				}
			}
		}
	}


	@Override
    public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is driven only through start
		// intents.
		return null;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// On API 26 and later the service creates a minimum-importance channel and goes foreground
		// with notification id 1; onStartCommand repeats the same block.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("IRUSB", "IRUSB", NotificationManager.IMPORTANCE_MIN);
			channel.setDescription("IRUSB service");
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"IRUSB");
			notification.setContentTitle("IRUSB");
			notification.setContentText("IRUSB service running");
			notification.setPriority(Notification.PRIORITY_MIN);
			startForeground(1, notification.build());
		}
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
		if (usbSink!=null) {
			this.usbSink.CloseAll();
			this.usbSink=null;
		}
		if (this.wakeLock!=null)
			this.wakeLock.release();
//FB shutdown cloud
		shutdownCloud();
		Log.d(TAG, "Service stoped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	UsbDevice newDev=null;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("IRUSB", "IRUSB", NotificationManager.IMPORTANCE_MIN);
			channel.setDescription("IRUSB service");
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"IRUSB");
			notification.setContentTitle("IRUSB");
			notification.setContentText("IRUSB service running");
			notification.setPriority(Notification.PRIORITY_MIN);
			startForeground(1, notification.build());
		}
    	// Setup runs only while usbSink is null, so later start intents go straight to dispatch.
    	if (usbSink==null)
    	{ //don't redo the below
			boolean force;
			if (intent!=null) {
				// A null intent, as on a system restart, means the sink is created with force set
				// to false.
				force = intent.getBooleanExtra("force_permission", false);
			} else
				force = false;
			usbSink=new irusbsink(getApplicationContext(), force);
			Log.d(TAG, "Service started");
			// The interface name reported by the sink is used for both the IPv4 and MAC lookups.
			String inf=usbSink.findInf();
			usbSink.Set_ip(NetUtil.getInterfaceIpv4(inf));
			usbSink.Set_mac(NetUtil.getMacAddress(inf));
			Log.d(TAG, "Device is "+ NetUtil.getMacAddress(inf)+" "+NetUtil.getInterfaceIpv4(inf));
			// The device name is derived from the interface MAC, e.g. "BrileNo-IrUSB-" followed
			// by the MAC string. Cloud paths are keyed on this name.
			Settings2.getInstance().name="BrileNo-IrUSB-"+ NetUtil.getMacAddress(inf);
			usbSink.Open();

			powerManager=(PowerManager) this.getSystemService(Context.POWER_SERVICE);
			if(powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IrUSB: WakeLock");
				wakeLock.acquire();
			}
			PrefStore pref=new PrefStore(this.getApplicationContext());
			// Both stored lists go into the singleton, and every HIDkey entry gets an offset of 0;
			// a null include list leaves offsets untouched.
			Settings2.getInstance().excludeList=pref.getList("HIDhexcode");
			Settings2.getInstance().includeList=pref.getList("HIDkey");
			if (Settings2.getInstance().includeList!=null) {
				for (int i=0 ; i< Settings2.getInstance().includeList.size(); i++) {
					Settings2.getInstance().offsets.put(Settings2.getInstance().includeList.get(i), 0);
				}
			}
//Load name aliases.
			Settings2.getInstance().aliases=new HashMap<>();
			Settings2.getInstance().groupMembers=new HashMap<>();
			Settings2.getInstance().groupTags =new HashMap<>();
			// Scans every stored preference key. Keys starting with the 8-character prefixes
			// txcodes_, rxcodes_ and devname_ are cut down to the bare name, so txcodes_Living
			// maps Living to the list stored under that key. All other keys are ignored.
			Map<String,?> m=pref.getAll();
			for (Map.Entry<String, ?> entry : m.entrySet()) {
				String name;
				if (entry.getKey().startsWith("txcodes_")) {
					//groupmember
					name=entry.getKey().substring(8);
					Settings2.getInstance().groupMembers.put(name, pref.getList("txcodes_" + name));
				}
				else if (entry.getKey().startsWith("rxcodes_")) {
					name=entry.getKey().substring(8);
					Settings2.getInstance().groupTags.put(name, pref.getList("rxcodes_" + name));
				}
				else if (entry.getKey().startsWith("devname_")) {
					//alias
					name=entry.getKey().substring(8);
					Settings2.getInstance().aliases.put(name, pref.getString("devname_" + name));
				}
			}
		}
    	else
    	{ //forced restart
			Log.d(TAG, "Service already running");
		}
    	if (intent!=null)
		{
			newDev= intent.getParcelableExtra("usbdevice");
			if (newDev!=null) {
				// The interface count picks the case. Exactly 1 is treated as bootloader mode,
				// with a firmware update only when adddevice is set. More than 3 is treated as
				// unknown. Anything else falls through as an application-mode device. Both early
				// returns skip the action flags and the cloud step.
				if (newDev.getInterfaceCount() ==1 )
				{
					//device is in bootloader mode , don't process anymore
					Log.d(TAG, "IrUSB bootloader");
					if (intent.getBooleanExtra("adddevice", false)){
						//try fw up
						if (usbSink!=null)
							usbSink.UpdateFWNow(newDev);
					}
					return START_STICKY;
				} else
				if (newDev.getInterfaceCount()>3 ) {
					//unknown device
					Log.d(TAG, "Unknown device");
					return START_STICKY;
				} else {
					//its ok, probably an IrUSB device with application mode
					Log.d(TAG, "IrUSB device");
				}
			}
    	// With a device, adddevice true attaches it to the sink and false detaches it. Without
    	// one, discover is tested on its own, and then at most one of the remaining flags runs,
    	// checked in the order shown.
    	if (newDev!=null && usbSink!=null)
    	{ if (intent.getBooleanExtra("adddevice", false))
    	  {
			  Log.d(TAG, "New Device "+newDev.toString());
			  usbSink.AddDevice(newDev);
    	  } else
    	  {
			  Log.d(TAG, "Remove Device "+newDev.toString());
			  usbSink.RemoveDevice(newDev);
    	  }
    	}
    	else //no device passed actions
    	{
    		if (intent.getBooleanExtra("discover", false))
    			usbSink.discover();
        	if (intent.getBooleanExtra("sendid", false))
        	  usbSink.SendID();
			else if (intent.getBooleanExtra("getver", false))
			  usbSink.GetVer();
        	else if (intent.getBooleanExtra("updatefw", false))
        	  usbSink.UpdateFW();
        	else if (intent.getBooleanExtra("reloadconfig", false))
        	  usbSink.ReloadConfig();
        	else if (intent.getBooleanExtra("sendir", false)) {
				String hex = intent.getStringExtra("hexcode");
				// repeat defaults to 1 when the extra is absent.
				int repeat = intent.getIntExtra("repeat", 1);
				String devid = intent.getStringExtra("devid");
				usbSink.SendIR(hex, repeat,devid );
			}
        	else if (intent.getBooleanExtra("sendhid", false)) {
				// type defaults to 1, and the modifier and key codes default to 0.
				int type = intent.getIntExtra("type", 1);
				int modcode = intent.getIntExtra("modcode", 0);
				int keycode = intent.getIntExtra("hidcode", 0);
				usbSink.SendHID(type, modcode, keycode);
			}
        	else if (intent.getBooleanExtra("sendnir", false))
        	{
        		String ncode=intent.getStringExtra("ncode");
        		int repeat=intent.getIntExtra("repeat", 1);
				String devid = intent.getStringExtra("devid");
        		usbSink.SendIRCode(ncode,repeat,devid,0);
        	}


    	}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean cloudEnabled=prefs.getBoolean("enableCloud",false);
		String username=prefs.getString("uname","username");
		String password=prefs.getString("pw","password");

		// Cloud is used only when enableCloud is set, the username is longer than 3 characters and
		// the password longer than 2. The default strings "username" and "password" both pass the
		// length checks, so on a fresh install only enableCloud decides.
		if (cloudEnabled && username.length()>3 && password.length()>2)
		{ //cloud active;
			// Both flags become true only after a signed-in callback for a verified email, so only
			// that state skips rebuilding the listener; both flags are cleared first so that a
			// half-set state leads to a full reload.
			if (auth==null || !Settings2.getInstance().verbose || !Settings2.getInstance().debugMode) {
				//startup
				Settings2.getInstance().verbose=false; //force reload
				Settings2.getInstance().debugMode=false;
				auth = FirebaseAuth.getInstance();
				if (auth != null) {
					if (authListener != null) auth.removeAuthStateListener(authListener);
					authListener = new FirebaseAuth.AuthStateListener() {
						@Override
						public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
							FirebaseUser user = firebaseAuth.getCurrentUser();
							if (user != null) {
								// SignedIn
								Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
								Settings2.getInstance().verbose=true;
								database = FirebaseDatabase.getInstance();
								// On sign-in, DT/connected becomes the string True, and
								// DT/last_connection gets the local time as year/month/day and
								// 24-hour hour:minute:second.
								DatabaseReference dtRef = database.getReference("users/" + user.getUid()+"/devices/" + Settings2.getInstance().name+"/DT");
								dtRef.child("connected").setValue("True");
								DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								Date date = new Date();
								dtRef.child("last_connection").setValue(dateFormat.format(date));
								Settings2.getInstance().debugMode=user.isEmailVerified();
								commandRef = database.getReference("users/" + user.getUid()+"/devices/" + Settings2.getInstance().name+"/TX/commandToSend");
								// A listener from an earlier sign-in is detached from the new
								// reference before the new listener is attached.
								if (commandRef!=null && commandListener!=null) commandRef.removeEventListener(commandListener);
								commandListener= new ValueEventListener () {
									@Override
									public void onDataChange(DataSnapshot dataSnapshot) {
										String value = dataSnapshot.getValue(String.class);
										Log.d(TAG, "Value is: " + value);
										// Each value, including the first read after attaching, is
										// passed to handleCloudCommands; a missing node gives null
										// and is skipped.
										if (value!=null) handleCloudCommands(value);
									}
									@Override
									public void onCancelled(DatabaseError error) {
										// Failed to read value
										Log.w(TAG, "Failed to read value.", error.toException());
									}
								};
								commandRef.addValueEventListener(commandListener);
							} else {
								// SignedOut
								Log.d(TAG, "onAuthStateChanged:signed_out");
								Settings2.getInstance().verbose=false;
							}
						}
					};
					auth.addAuthStateListener(authListener);
				}

			}
			if (auth!=null) {
				// Sign-in is attempted on every start command while cloud is active, not only when
				// the listener was rebuilt.
				auth.signInWithEmailAndPassword(username, password).addOnCompleteListener(new OnCompleteListener<Object>() {
					@Override
					public void onComplete(Task<Object> task) {
						Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

						// If sign in fails, display a message to the user.
						if (!task.isSuccessful()) {
							Log.w(TAG, "signInWithEmail", task.getException());
							Toast.makeText(getApplicationContext(), "Authentication failed. " + task.getException(), Toast.LENGTH_SHORT).show();
							// For these three exact messages, enableCloud is turned off in
							// preferences so later starts take the shutdown path; any failure
							// shuts the cloud link down now.
							if (task.getException().getMessage().equals("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL") ||
									task.getException().getMessage().equals("ERROR_INVALID_EMAIL") ||
									task.getException().getMessage().equals("ERROR_WRONG_PASSWORD")
							)
							{ //disable cloud enable on hard error
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("enableCloud",false);
								editor.apply();
							}
							//Disable cloud
							shutdownCloud();
						}
					}
				});
			}
		}
		else
		    shutdownCloud();

		  
    } else {
		// Reached when the intent is null, as after the system restarts this sticky service; the
		// sink, if set, rediscovers devices, and no cloud step runs.
		Log.d(TAG, "Service restarted by system, running discovery");
		if (usbSink != null)
			usbSink.discover();
	}
    	// START_STICKY asks the system to recreate the service after it is killed, which delivers
    	// a null intent.
    	return START_STICKY;

    }
}
