/*
 * A short-lived service that works only when the saver is enabled and the screen is locked. It
 * then turns off Bluetooth, automatic sync, mobile data and Wi-Fi, records which radios it
 * switched off in the MyPref preferences, appends timestamped LOG entries, and stops itself. Each
 * start reloads the saved flags and runs the work in an AsyncTask. Mobile data is switched through
 * hidden system methods reached by reflection, with at most one fallback between two routes.
 */
package com.talrora.batsaverprp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi") @TargetApi(11)
public class BatOff extends Service {
	private static final String RUN_BATTERY = "runbattery";
	private static final String HAVETOTURNDATA_ON = "havetoturnondata";
	private static final String BLUETOOTHTURN = "bluetoothturn";
	private static final String HAVETOTURNWIFI_ON = "havetoturnonwifi";


	/**
	 * Static copies of saved flags: LoadShared refreshes them and SaveShared writes them back, so
	 * they are current only after LoadShared has run.
	 */
	private static boolean rubat;
	static boolean wifiIsDisabled = false;
	Handler mHandler = new Handler();
	static boolean havetoSetNetworkOn = false;
	Intent inten;
	private SharedPreferences prefs;
	Method setMobileDataEnabledMethod = null;
	private boolean justonce = true;
	Object iConnectivityManager = null;
	private String prefName = "MyPref";

	private final IBinder binder = new MyBinder();


	Context instance = null;


	public class MyBinder extends Binder {
		BatOff getService() {
			return BatOff.this;
		}
	}

	/**
	 * Acts only while the checkBoxbtonoff setting is false. With tog false, it disables an adapter
	 * that is enabled or discovering and stores true under BLUETOOTHTURN. With tog true, it
	 * re-enables the adapter only if that stored flag is set, then clears the flag. An exception
	 * from enable or disable resets the flag to false.
	 */
	public void bttogg(boolean tog) {
		SharedPreferences prefss = PreferenceManager
				.getDefaultSharedPreferences(instance);
		try {
			boolean btonoff = prefss.getBoolean("checkBoxbtonoff", false);
			// This reads the prefs field, which is null until LoadShared or SaveShared has run;
			// TurnOff calls LoadShared first, and a null here ends in the outer catch.
			boolean hastoOnBT = prefs.getBoolean(BLUETOOTHTURN, false); // don't
																		// turn
																		// on
																		// back
																		// if
																		// the
																		// user
																		// turned
																		// it
																		// off
																		// himself
			if (btonoff == false) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				boolean hasBluetooth = !(mBluetoothAdapter == null); 
				if (hasBluetooth) {
					if (tog == true) {
						try {
							if (hastoOnBT == true) {
								mBluetoothAdapter.enable();
								hastoOnBT = false;

							}

						} catch (Exception e) {
							hastoOnBT = false;

						}

					} else {
						// do bluetooth disable here
						try {

							if (mBluetoothAdapter.isEnabled()

							|| mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.disable();
								hastoOnBT = true;
							}

						} catch (Exception e) {
							hastoOnBT = false;

						}
					}

					// The flag is written even when nothing changed, so after a failed disable it
					// holds false and a later bttogg(true) does not re-enable Bluetooth.
					prefs.edit().putBoolean(BLUETOOTHTURN, hastoOnBT).commit();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {

		instance = this.getApplicationContext();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		instance = BatOff.this.getApplicationContext();

		try {

			LoadShared();
			// The work runs off the main thread. The task reads RUN_BATTERY again itself, and
			// LoadShared here only primes prefs and the static flags.
			new DoBackgroundTask().execute();
		} catch (Exception e) {

		}
		// The system recreates the service if it is killed while started.
		return START_STICKY;
	}
	/**
	 * Returns the current time as Date.toString text, or an empty string if that fails; it
	 * timestamps the LOG entries.
	 */
	String getDateTime() {
		String s =""; 
		    try{
		    	long ms = System.currentTimeMillis();
		        Calendar cal = Calendar.getInstance();
		        cal.setTimeInMillis(ms);
		        Date date = cal.getTime();
		        s = date.toString();	
		        
		    }
		       catch(Exception e){
		    	  
		    }  
		      return s;
		    }
		
	/**
	 * The cases have no break, so each option writes its own key and every key below it. Options 0
	 * and 1 both end up writing all three flags, 2 writes the data and Wi-Fi flags, and 3 writes
	 * only the Wi-Fi flag.
	 */
	void SaveShared(int opt) {
		prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		switch (opt) {
		case 0:
			editor.putBoolean(RUN_BATTERY, rubat);
			editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);
			editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);

		case 1:
			editor.putBoolean(RUN_BATTERY, rubat);

		case 2:
			editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);

		case 3:
			editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);

		}
		editor.commit(); // commit changes

	}
	

	/**
	 * Refreshes prefs and the three static flags; any missing key reads as false.
	 */
	void LoadShared() {
		prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
		rubat = prefs.getBoolean(RUN_BATTERY, false);
		havetoSetNetworkOn = (prefs.getBoolean(HAVETOTURNDATA_ON, false)); // don't
																			// turn
																			// on
																			// back
																			// if
																			// the
																			// user
																			// turned
																			// it
																			// off
																			// himself
		wifiIsDisabled = (prefs.getBoolean(HAVETOTURNWIFI_ON, false)); // don't
																		// turn
																		// on
																		// back
																		// if
																		// the
																		// user
																		// turned
																		// it
																		// off
																		// himself

	}

	// turn off wifi data network starts
	private void TurnOff() {
		ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		KeyguardManager kg = (KeyguardManager) instance.getSystemService(Context.KEYGUARD_SERVICE);
		boolean screenBlocked = kg.inKeyguardRestrictedInputMode();

		LoadShared();
		// The keyguard must be in restricted input mode, meaning the screen is locked, and the
		// saver must be enabled; otherwise nothing is switched and the service just stops.
		if (screenBlocked && rubat) {
			// Bluetooth is handled first, like the networks only while locked.
			bttogg(false);
			// Turns off automatic sync for all accounts; unlike the radios, no flag records that
			// sync was on.
			ContentResolver.setMasterSyncAutomatically(false);
			
			// Nothing is switched off or saved unless mobile data or Wi-Fi is connected or
			// connecting.
			if ((state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED)
					|| (state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING)
					|| (state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING)
					|| (state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED)) {
				if ((state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED)
						|| (state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING)) {
					// SDK levels above 9 use the ConnectivityManager route and older ones use the
					// telephony route. Each route tries the other once if the invoked hidden
					// method throws.
					if (android.os.Build.VERSION.SDK_INT > 9) {
						setMobileDataEnabledGingerplus(
								BatOff.this,
								false);
						// Set even if the reflective call failed, because both methods catch their
						// own errors.
						havetoSetNetworkOn = true;
					} else {
						switchMobileDataEnabledGingerLess(
								BatOff.this,
								false);
						havetoSetNetworkOn = true;

					}
					 try{
			        		  prefs =BatOff.this.getSharedPreferences(prefName, MODE_PRIVATE);
			        		  String s  = prefs.getString("LOG", "");
			        		  s = s + "# " + getDateTime()  +  ": Turned OFF Data connection\n\n";
			        		  SharedPreferences.Editor editor = prefs.edit();
			        			// Keeps LOG bounded. Past 2000 characters, the oldest 1000 are
			        			// dropped, and the rest is cut to start at the next "#" entry
			        			// marker. For example, a 2050-character log keeps at most 1050
			        			// characters. If no "#" remains, substring(-1) throws and the
			        			// catch leaves LOG as it was.
			        			if(s.length() > 2000) {
			        			 s= s.substring(1000);
			        			 s = s.substring(s.indexOf("#"));
			        			}
			      				editor.putString("LOG", s); // Storing string
			      				editor.commit(); // commit changes
			        		  
			        		}
			        		catch(Exception e){
			        			e.printStackTrace();
			        		}

				}

				if ((state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED)
						|| (state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING)) {

					WifiManager wifiManager = (WifiManager) BatOff.this
							.getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(false);
					// Records that Wi-Fi was on; like the data flag, it is set whether or not
					// setWifiEnabled succeeded.
					wifiIsDisabled = true;
					 try{
			        		  prefs =BatOff.this.getSharedPreferences(prefName, MODE_PRIVATE);
			        		  String s  = prefs.getString("LOG", "");
			        		  s = s + "# " + getDateTime()  +  ": Turned OFF WiFi\n\n";
			        		  SharedPreferences.Editor editor = prefs.edit();
			        			if(s.length() > 2000) {
			        			 s= s.substring(1000);
			        			 s = s.substring(s.indexOf("#"));
			        			}
			      				editor.putString("LOG", s); // Storing string
			      				editor.commit(); // commit changes
			        		  
			        		}
			        		catch(Exception e){
			        			e.printStackTrace();
			        		}
				}

				// The flags are saved only when a network was up; otherwise the previously saved
				// values stay.
				SaveShared(0);
			}
		}

		// Stops the service after every run, whether or not anything was switched off;
		// onPostExecute calls stopSelf as well.
		stopSelf();
	}

	/**
	 * The state of the given network type, or UNKNOWN where the device has none, as a Wi-Fi-only
	 * tablet has no mobile network.
	 */
	static NetworkInfo.State state(ConnectivityManager conMgr, int type) {
		// Mapping null to UNKNOWN lets TurnOff compare states with == without its own null checks.
		NetworkInfo info = conMgr.getNetworkInfo(type);
		return info == null ? NetworkInfo.State.UNKNOWN : info.getState();
	}

	/**
	 * Reads the ConnectivityManager's private mService field and calls its hidden
	 * setMobileDataEnabled(boolean). Failures in lookup or access are ignored. Only an exception
	 * thrown inside the invoked method sends control to the telephony route. justonce allows one
	 * such crossover per service instance, so the two methods cannot call each other endlessly.
	 */
	void setMobileDataEnabledGingerplus(Context context, boolean enabled) {
		try {

			 ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class conmanClass =  Class.forName(conman.getClass().getName());
		    final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
		    iConnectivityManagerField.setAccessible(true);
		    // The binder object and the method are kept in fields but looked up again on every
		    // call.
		    iConnectivityManager = iConnectivityManagerField.get(conman);
		    final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
		     setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		    setMobileDataEnabledMethod.setAccessible(true);
		    setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		}

		catch (SecurityException | IllegalArgumentException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException e) {

		} catch (InvocationTargetException e) {

			if (justonce == true) {
				justonce = false;
				switchMobileDataEnabledGingerLess(context, enabled);
			}
		}
	}
	
	/**
	 * Calls TelephonyManager's private getITelephony, then calls disableDataConnectivity or
	 * enableDataConnectivity on the returned object, depending on flag.
	 */
	void switchMobileDataEnabledGingerLess(
			Context cont, boolean flag) {
		Class<?> telephonyManagerClass = null;
		final TelephonyManager telephonyManager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
		} catch (ClassNotFoundException e1) {
		}
	    try
	    {
            // First we receive the method that returns the ITelephony interface;
		    Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
	        // grant access to the method - it is for private;
	        getITelephonyMethod.setAccessible(true);
	        // now ready to call the method on the TelephonyManager to obtain ITelephony interface
	        Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
	            
	        Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());

	        Method dataConnSwitchmethod;
	        if(flag == false)
	        {
	            dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
	        }
	        else // toggle it to true
	        {
	            dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");
	        }
	        // grant access to the method;
	        dataConnSwitchmethod.setAccessible(true);
	        // call the method to switch off/on the mobile interface on the ITelephony interface
	        dataConnSwitchmethod.invoke(ITelephonyStub);
	    }
	    catch(SecurityException | IllegalArgumentException  | NoSuchMethodException  | IllegalAccessException  e)
	    {
	    	
	    }
	    catch(InvocationTargetException e){
	    	// This is the same one-time crossover as in setMobileDataEnabledGingerplus; justonce
	    	// is shared, so whichever method fails first uses it up.
	    	if(justonce == true) {
				justonce = false;
				setMobileDataEnabledGingerplus(cont, flag);
			  }
	    }
	    catch(ClassNotFoundException e){
	    }
		}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs TurnOff on a background thread and returns 0 when done.
	 */
	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
		@Override
		protected Long doInBackground(URL... params) {
			prefs = BatOff.this.getSharedPreferences(prefName, MODE_PRIVATE);
			// RUN_BATTERY is read again here, so a change made between the service start and this
			// task is respected.
			rubat = prefs.getBoolean(RUN_BATTERY, false);

			if (rubat == true) {
				// TurnOff handles Bluetooth, data and Wi-Fi and stops the service.
				// turn off wifi if screen off
				try {

					// Exceptions from TurnOff are swallowed; if one stops it before its own
					// stopSelf, onPostExecute still stops the service.
					TurnOff();

				} catch (Exception e) {

				}
			}
			return 0L;
		}

		// Stops the service also when the saver is off and TurnOff never ran.
		@Override
		protected void onPostExecute(Long result) {

			stopSelf();
		}

	}
}
