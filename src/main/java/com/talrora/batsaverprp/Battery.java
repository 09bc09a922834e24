/*
 * Shows live battery details on the main screen and lets the user switch a power saver on and off.
 * onCreate restores stored flags from the private "MyPref" store and stops two services. It may
 * then ask for a rating, picks a brightness helper and sets the start/stop button to match the
 * stored run flag. It finally registers a battery-changed receiver, which fills in the text views,
 * picks a battery image and raises vibration alerts with notifications. onStart wires the info and
 * start/stop buttons: starting logs a line, starts the screen services, saves the run flag and
 * dims the screen, while stopping reverses those steps and clears the stored flags. LoadShared and
 * SaveShared share the static flags and must agree on the key names.
 */
package com.talrora.batsaverprp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class Battery extends LicenseCheckActivity {
	public static final String DATE1 = "date1";
	public static final String DATE2 = "date2";
	public static final String DATE3 = "date3";

	public static final String HAVECOPIED = "havecopied";
	private static final String LICENSED = "licensed";

	private static final String LVLCHECKED = "lvlchecked";
	private static final String HAVETOTURNDATA_ON = "havetoturnondata";
	private static final String HAVETOTURNWIFI_ON = "havetoturnonwifi";
	private static final String BLUETOOTHTURN = "bluetoothturn";
	private static final String RUN_BATTERY = "runbattery";
	/**
	 * rubat is the saver-running flag stored under RUN_BATTERY. These flags are static, so they
	 * outlive a recreated activity in the same process, and LoadShared reloads them in onCreate.
	 */
	private static boolean rubat = false, havetoSetNetworkOn = false,
			wifiIsDisabled = false;
	/**
	 * Set true only when bttogg itself switched Bluetooth off, so a later enabling call turns it
	 * back on; it is persisted through SaveShared(5).
	 */
	private boolean hastoOnBT = false;
	Handler mHandler = new Handler();
	private BroadcastReceiver batteryReceiver;
	/**
	 * These two fields are filled by setMobileDataEnabledGingerplus as it resolves the hidden
	 * connectivity service by reflection.
	 */
	Method setMobileDataEnabledMethod = null;
	/**
	 * Guards the mutual fallback between the two data-switch methods so that each can hand over to
	 * the other only once; nothing here sets it back to true.
	 */
	private boolean justonce = true;
	Object iConnectivityManager = null;
	private Intent intentService;
	private String prefName = "MyPref";
	private String NUMBER_USAGE = "numused";
	private String HAS_RATED = "hasrated";
	private String buttextstart = "Start Saver";
	private String buttextstop = "Stop Saver";
	public static final String[] HOURARRAY = { "zero", "one", "two", "three",
			"four", "five", "six", "seven", "eight", "nine", "ten", "eleven",
			"twelve", "thirteen", "fourteen", "fifteen", "sixteen",
			"seventeen", "eighteen", "nineteen", "twenty", "twentyone",
			"twentytwo", "twentthree", "twentyfour", "twentyfive" };
	public static final String[] HOURARRAY3 = { "zero3", "one3", "two3",
			"three3", "four3", "five3", "six3", "seven3", "eight3", "nine3",
			"ten3", "eleven3", "twelve3", "thirteen3", "fourteen3",
			"fifteen3", "sixteen3", "seventeen3", "eighteen3", "nineteen3",
			"twenty3", "twentyone3", "twentytwo3", "twentthree3", "twentyfour3",
			"twentyfive3" };
	public static final String[] HOURARRAY2 = { "zero2", "one2", "two2",
			"three2", "four2", "five2", "six2", "seven2", "eight2", "nine2",
			"ten2", "eleven2", "twelve2", "thirteen2", "fourteen2",
			"fifteen2", "sixteen2", "seventeen2", "eighteen2", "nineteen2",
			"twenty2", "twentyone2", "twentytwo2", "twentthree2",
			"twentyfour2", "twentyfive2" };
	public static final String[] HOURARRAY1 = { "zero1", "one1", "two1",
			"three1", "four1", "five1", "six1", "seven1", "eight1", "nine1",
			"ten1", "eleven1", "twelve1", "thirteen1", "fourteen1",
			"fifteen1", "sixteen1", "seventeen1", "eighteen1", "nineteen1",
			"twenty1", "twentyone1", "twentytwo1", "twentthree1",
			"twentyfour1", "twentyfive1" };
	/**
	 * Launch count, loaded from NUMBER_USAGE with default 1 and raised once per onCreate.
	 */
	private static int m_numused = 1;
	/**
	 * Both flags are filled once by the static initializer below.
	 */
	private static boolean mOldClassAvailable = false;
	private static boolean mNewClassAvailable = false;
	private Brightness mBrightness;
	private SharedPreferences prefs;

	static {
		// Each checkAvailable call throws when that helper cannot be used on this platform;
		// catching Throwable also covers Errors, such as a class that fails to load, not only
		// exceptions.
		try {
			BrightnessOld.checkAvailable();
			mOldClassAvailable = true;
		} catch (Throwable t) {
			mOldClassAvailable = false;
		}
		try {
			BrightnessNew.checkAvailable();
			mNewClassAvailable = true;
		} catch (Throwable t) {
			mNewClassAvailable = false;
		}
	}

	private boolean iflicensed() {
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		boolean licensed = true;
		return licensed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery);
		// Must run first, because rubat and m_numused are read below.
		LoadShared();
		// cont must be set before StopScreen, StartScreen and brighttogg, which all use it.
		cont = this;
		// Stopping a service that is not running does nothing, so both stops are harmless on a
		// fresh launch.
		Intent in1 = new Intent(cont, BatOff.class);
		try {
			stopService(in1);
		} catch (Exception e) {
		}
		Intent in = new Intent(cont, BatOn.class);
		try {
			stopService(in);
		} catch (Exception e) {
		}
		boolean hasrated = prefs.getBoolean(HAS_RATED, false);
		// Prompts on launches 19, 40, 61 and so on, since 19 % 21, 40 % 21 and 61 % 21 all give
		// 19, until HAS_RATED is stored as true.
		if ((m_numused % 21 == 19) && (!hasrated)) {
			rate();
		}
		// Prefers the newer helper, then the older one, then the base class. If a constructor
		// throws, mBrightness stays null, and brighttogg's loop then stops at its first exception.
		try {
			if (mNewClassAvailable)
				mBrightness = new BrightnessNew(this);
			else if (mOldClassAvailable)
				mBrightness = new BrightnessOld(this);
			else
				mBrightness = new Brightness();
		} catch (Exception e) {
		}
		// Incremented after the rating check, then SaveShared(4) stores the count and the
		// Bluetooth flag.
		m_numused++;

		SaveShared(4);
		Button btn1 = (Button) findViewById(R.id.buttonbatboost);
		// When not running, the button shows the start state, the screen service is stopped,
		// brightness is raised, and SaveShared(-1) clears the stored run and restore flags.
		if (!rubat) {
			btn1.setText(buttextstart);
			btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.butoff, 0,
					0, 0);
			StopScreen();
			brighttogg(true);
			SaveShared(-1);
		} else {
			btn1.setText(buttextstop);
			btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buton, 0,
					0, 0);

			// When the stored flag says running, the screen services are restarted and the state
			// is saved again, so the screen matches the stored state after a relaunch.
			StartScreen();
			try {
				startService(intentService);
				rubat = true;
				SaveShared(1);
			} catch (Exception e) {
			}
		}
		// The receiver keeps the last read values in its own fields, each starting at -1 until the
		// first broadcast.
		batteryReceiver = new BroadcastReceiver() {
			int scale = -1;
			int level = -1;
			int voltage = -1;
			String healthstr;
			int temp = -1;
			String tech = "Li-ion";
			int health = -1;
			int source = -1;

			@Override
			@SuppressLint("SimpleDateFormat")
			public void onReceive(Context context, Intent intent) {
				try {
					level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
							-1);
					voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,
							-1);
					health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
					tech = intent
							.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
					source = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
							-1);
					// Unknown and unspecified-failure codes both show as "Weak". Any other code
					// not listed, such as cold, keeps "Normal".
					healthstr = "Normal";
					if (health == BatteryManager.BATTERY_HEALTH_GOOD)
						healthstr = "Good";
					else if (health == BatteryManager.BATTERY_HEALTH_DEAD)
						healthstr = "Dead";
					else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
						healthstr = "Over Voltage";
					else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT)
						healthstr = "Over Heat";
					else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE
							|| health == BatteryManager.BATTERY_HEALTH_UNKNOWN)
						healthstr = "Weak";
					// The voltage extra is in millivolts and the temperature in tenths of a
					// degree: 4150 gives 4.15 V and 312 gives 31.2, shown as "31.20 °C".
					double v = voltage / 1000.000;
					double dtem = (temp / 10.0);
					DecimalFormat df = new DecimalFormat();
					df.setMinimumFractionDigits(2);
					df.setMaximumFractionDigits(2);
					// The fraction of full charge as a whole percent, for example level 45 of
					// scale 100 gives 45. Whole numbers, as 0.58 * 100.0 truncates to 57.
					int ls = level * 100 / scale;
					// If scale is 0, the integer division above throws ArithmeticException, and
					// the outer catch then leaves every view as it was. d keeps the exact fraction
					// for the estimates.
					double d = level / (double) scale;
					// Each estimate scales a fixed full-charge figure in minutes by d. At d = 0.5,
					// talk time is 155 minutes, shown as "2Hr 35m".
					String call = "Avg. Talk Time: " + gethm((310.0 * d));
					String audio = "Avg. Audio Playback: "
							+ gethm((590.0 * d));
					String net = "Avg. Browsing Time: " + gethm((470.0 * d));
					String video = "Avg. Video Playback: "
							+ gethm((290.0 * d));
					TextView ct = (TextView) findViewById(R.id.textViewcall);
					ct.setText(call);
					TextView at = (TextView) findViewById(R.id.textViewaudio);
					at.setText(audio);
					TextView nt = (TextView) findViewById(R.id.textViewnet);
					nt.setText(net);
					TextView vt = (TextView) findViewById(R.id.textViewvideo);
					vt.setText(video);
					try {
						// The alarm settings come from the default preference file, which is
						// separate from the private "MyPref" store.
						SharedPreferences prefss = PreferenceManager
								.getDefaultSharedPreferences(cont);
						boolean afull = prefss.getBoolean("checkBoxalarmfull",
								false);
						boolean aempty = prefss.getBoolean("checkBoxalarmempty",
								false);
						
						// The pattern alternates off and on durations, starting with a 200 ms
						// pause and giving four 500 ms pulses; a repeat index of -1 plays it once.
						vb = (Vibrator) cont.getSystemService(Context.VIBRATOR_SERVICE);
						long[] vibes = { 200, 500, 200, 500, 200, 500, 200, 500 };
						if (aempty) {
							// The threshold is stored as a string. A non-numeric value throws
							// NumberFormatException, and the inner catch skips the alarms while
							// the views still update.
							int lperc = Integer.parseInt(prefss.getString(
									"listpreflowlevel", "15"));
							// The alert repeats on every battery broadcast while the level stays
							// at or below the threshold. Each notification replaces the last one
							// because the ID is fixed.
							if (ls <= lperc) {
								vb.vibrate(vibes, -1);
								CharSequence ch = "Battery low, Remaining: "
										+ Integer.toString(ls) + "%";
								makeNotif(ch);
							}
						}
						if (afull) {
							if (ls == 100) {
								vb.vibrate(vibes, -1);
								CharSequence ch = "Battery charged to 100%";
								makeNotif(ch);
							}
						}
					} catch (Exception e) {
					}
					// Only "Good" or "Normal" is relabelled by charge: 81 gives "Strong", 80 and
					// 65 give "Good", 50 gives "Weak", 20 gives "Weakest". Fault labels such as
					// "Over Heat" are kept.
					if (healthstr.equals("Good")
							|| healthstr.equals("Normal")) {
						if (ls > 80) {
							healthstr = "Strong";
						} else if (ls > 50 && ls <= 80) {
							healthstr = "Good";
						} else if (ls > 20 && ls <= 50) {
							healthstr = "Weak";
						} else {
							healthstr = "Weakest";
						}
					}
					ImageView im1 = (ImageView) findViewById(R.id.imcharge);
					// The plugged extra is 0 on battery and positive when a charger is attached.
					if (source > 0) {
						im1.setImageResource(R.drawable.charg);
					} else {
						im1.setImageResource(R.drawable.chargemp);
					}
					TextView th = (TextView) findViewById(R.id.textViewhealth);
					if (healthstr.length() > 0) {
						th.setText(healthstr);
					}
					TextView tl = (TextView) findViewById(R.id.textViewlevel);
					// A level of 0, or a temperature or voltage that is zero or still -1, leaves
					// the earlier text in place.
					if (ls > 0) {
						tl.setText(Integer.toString(ls) + "%");
					}
					TextView tt = (TextView) findViewById(R.id.textViewtemp);
					if (dtem > 0) {
						tt.setText(df.format(dtem) + " °C");
					}
					TextView tc = (TextView) findViewById(R.id.textViewtech);
					if (tech.length() > 0) {
						tc.setText(tech);
					}
					TextView tv = (TextView) findViewById(R.id.textViewvolt);
					if (v > 0) {
						tv.setText(df.format(v) + " V");
					}
					RelativeLayout im = (RelativeLayout) findViewById(R.id.imageViewbat);

					// The bands are checked from the top down: 85 picks the eighty-five image, 57
					// the fifty image and 7 the empty one.
					if (ls >= 90) {
						im.setBackgroundResource(R.drawable.batimgfull);
					} else if (ls < 90 && ls >= 78) {
						im.setBackgroundResource(R.drawable.batimgeightyfive);
					} else if (ls < 78 && ls >= 58) {
						im.setBackgroundResource(R.drawable.batimgseventy);
					} else if (ls < 58 && ls >= 40) {
						im.setBackgroundResource(R.drawable.batimgfifty);
					} else if (ls < 40 && ls >= 25) {
						im.setBackgroundResource(R.drawable.batimgthirtyfive);
					} else if (ls < 25 && ls >= 8) {
						im.setBackgroundResource(R.drawable.batimgfifteen);
					} else if (ls < 8) {
						im.setBackgroundResource(R.drawable.batimgempty);
					} else {
						im.setBackgroundResource(R.drawable.batimgfifty);
					}
				} catch (Exception e) {
				}
			}
		};
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// which the catch absorbs.
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
		}
		try {
			IntentFilter filter1 = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			// Battery-changed is a sticky broadcast, so registering delivers the current state at
			// once and the views fill in without waiting for a change.
			registerReceiver(batteryReceiver, filter1);
		} catch (Exception e) {
		}

	}

	/**
	 * Splits a count of minutes into whole hours and remaining minutes, dropping fractions: 155.0
	 * gives "2Hr 35m" and 59.9 gives "0Hr 59m".
	 */
	private String gethm(double ss) {
		int m = (int) (ss % 60);
		int h = (int) (ss / 60);
		String s = Integer.toString(h);
		s = s + "Hr " + Integer.toString(m) + "m";
		return s;

	}

	/**
	 * Posted 7 seconds after each onStart. It scrolls to the bottom through post, so the scroll
	 * runs after pending layout, and it then removes any further queued copies of itself.
	 */
	private Runnable mUpdatescreen = new Runnable() {
		public void run() {
			try {
				final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview));
				scrollview.post(new Runnable() {
					@Override
					public void run() {
						scrollview.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			} catch (Exception e) {
			}
			mHandler.removeCallbacks(mUpdatescreen);
		}
	};
	/**
	 * Set to this activity in onCreate and used as the context by most helpers.
	 */
	private Context cont;
	private Vibrator vb;
	/**
	 * A fixed ID, so each alert replaces the previous notification instead of stacking.
	 */
	private int NOTIFICATION_ID = 9;

	/**
	 * Builds a notification with the legacy constructor and setLatestEventInfo. Tapping it opens
	 * BatMain with SINGLE_TOP and CLEAR_TOP, so an existing instance is brought forward rather
	 * than a new one stacked.
	 */
	private void makeNotif(CharSequence ch) {
		NotificationManager myNotificationManager = (NotificationManager) cont
				.getSystemService(NOTIFICATION_SERVICE);
		CharSequence NotificationTicket = "Battery Saver eXtreme", NotificationTitle = "Battery Saver eXtreme", NotificationContent = ch;
		Notification notification = new Notification(R.drawable.ic_launcher,
				NotificationTicket, 0);
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setClass(cont.getApplicationContext(),
				BatMain.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(cont
				.getApplicationContext(), 0, notificationIntent, 0);
		notification.setLatestEventInfo(cont.getApplicationContext(),
				NotificationTitle, NotificationContent, contentIntent);
		myNotificationManager.notify(NOTIFICATION_ID, notification);

	}

	/**
	 * Turns the BroadCastAutoStart manifest component on or off to match flag. It changes the
	 * setting only when the current state differs, and DONT_KILL_APP keeps the process alive
	 * through the change.
	 */
	private void RegBroadcast(boolean flag) {
		try {
			ComponentName component = new ComponentName(cont,
					BroadCastAutoStart.class);
			int status = cont.getPackageManager().getComponentEnabledSetting(
					component);
			if (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					&& !flag) {
				cont.getPackageManager().setComponentEnabledSetting(component,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			} else if ((status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
					&& flag) {
				cont.getPackageManager().setComponentEnabledSetting(component,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Above API 17, DummyService is stopped and started again first. ScreenService is always
	 * stopped before it is started, so any running instance is replaced by a fresh start.
	 */
	void StartScreen() {
		if (android.os.Build.VERSION.SDK_INT > 17) {
			try {
				cont.stopService(new Intent(cont, DummyService.class));
			} catch (Exception e) {
			}
			Intent AdVanishService = new Intent(cont, DummyService.class);
			cont.startService(AdVanishService);
		}
		try {
			final Intent i = new Intent(cont, ScreenService.class);
			try {
				cont.stopService(i);
			} catch (Exception e) {
			}
			cont.startService(i);
		} catch (Exception e) {
		}
	}

	/**
	 * Stops ScreenService up to three times, ignoring any error from each attempt.
	 */
	void StopScreen() {
		for (int i1 = 0; i1 < 3; i1++) {
			try {
				final Intent i = new Intent(cont, ScreenService.class);
				cont.stopService(i);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The positive button stores HAS_RATED before opening the store, so the prompt stops even if
	 * no store can be opened. It tries the store app link first and falls back to the web page
	 * when that launch throws. "Not now" leaves the flag unset, so the prompt returns 21 launches
	 * later.
	 */
	private void rate() {
		try {

			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("Please Rate Us")
					.setMessage(
							"\nWe hope our app is helping you. Please feel free to rate us.")
					.setPositiveButton(R.string.ratefive,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										prefs = getSharedPreferences(prefName,
												MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs
												.edit();
										editor.putBoolean(HAS_RATED, true);
										editor.commit();
									} catch (Exception e) {
									}
									try {

										Intent ratein = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id=com.talrora.batsaverprp"));
										startActivity(ratein);
									} catch (Exception e) {
										try {

											Intent browserIntent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://play.google.com/store/apps/details?id=com.talrora.batsaverprp"));
											startActivity(browserIntent);
										} catch (Exception e2) {
										}
									}
								}
							}).setNegativeButton("Not now", null).show();
		} catch (Exception e) {
		}
	}

	/**
	 * -1 clears the run and restore flags. The other cases fall through: an option writes its own
	 * key and every key under it, so 1 writes all five keys, 4 writes only the usage count and the
	 * Bluetooth flag, and 5 only the Bluetooth flag.
	 */
	private void SaveShared(int opt) {// 1 all,2 net,3 wifi,4numused
		// commit writes synchronously, so the values are on disk before the caller goes on. Case 0
		// also falls through, writing some keys twice.
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		Editor editor = prefs.edit();
		switch (opt) {
		// This case alone ends with break, so none of the cases below it run.
		case -1:
			editor.putBoolean(RUN_BATTERY, false);
			editor.putBoolean(HAVETOTURNDATA_ON, false);
			editor.putBoolean(HAVETOTURNWIFI_ON, false);
			editor.putInt(NUMBER_USAGE, m_numused);
			editor.putBoolean(BLUETOOTHTURN, false);
			break;
		case 0:
			editor.putBoolean(RUN_BATTERY, rubat);
			editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);
			editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);
			editor.putInt(NUMBER_USAGE, m_numused);
			editor.putBoolean(BLUETOOTHTURN, hastoOnBT);
		case 1:
			editor.putBoolean(RUN_BATTERY, rubat);
		case 2:
			editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);
		case 3:
			editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);
		case 4:
			editor.putInt(NUMBER_USAGE, m_numused);
		case 5:
			editor.putBoolean(BLUETOOTHTURN, hastoOnBT);
		default:
		}
		editor.commit();

	}

	public void infoDialog(String msg) {

		new AlertDialog.Builder(this)
				.setIcon(R.drawable.i)
				.setTitle("Info")
				.setMessage(msg)
				.setPositiveButton("Ok",
						null).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs mUpdatescreen once, 7000 ms after each start.
		mHandler.postDelayed(mUpdatescreen, 7000);// calls it first time

		try {
			// Listeners are set again on every onStart, each replacing the one set before.
			final Button btni = (Button) findViewById(R.id.iBat);
			btni.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					infoDialog("\nBattery Saver eXtreme helps users to reduce the battery consumption by intelligently disabling features when they are not in use and enabling certain features periodically. The highest battery consuming feature in Android device is Internet service, So Intelligently optimizing Internet connection can significantly reduce battery usage.\n\nBattery Saver eXtreme disables Internet after a wait period when screen gets locked and enables Internet when screen is unlocked. Also during locked screen, Battery Saver eXtreme will turn On Internet periodically to sync any Emails, Facebook updates, Downloads, Whatsapp messages, Local App downloads etc., and waits till all syncs and downloads are done before turning Internet Off again. There are two schemes available: Day and Night.\n\nSee Settings for tuning your Saver Scheme.\n\nNOTE: If you manually toggle internet, then we are not controlling it. It may require to restart saver.\n");
				}
			});
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "Operation failed!!",
					Toast.LENGTH_LONG).show();
		}

		try {
			final Button btn1 = (Button) findViewById(R.id.buttonbatboost);
			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every press syncs the autostart component with the start-at-boot checkbox,
					// whichever way the saver is being toggled.
					try {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(cont);
						boolean startatreboot = false;
						try {
							startatreboot = prefs.getBoolean(
									"checkBoxstartatreboot", false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (startatreboot) {
							RegBroadcast(true);
						} else {
							RegBroadcast(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The current state is read from the button text, so the text must stay equal
					// to buttextstart or buttextstop for the toggle to work.
					if (btn1.getText().equals(buttextstart)) {
						try {
							btn1.setText(buttextstop);
							btn1.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.buton, 0, 0, 0);
							try {
								prefs = getSharedPreferences(prefName,
										MODE_PRIVATE);
								// Appends a timestamped line to the log. Past 2000 characters, the
								// first 1000 are dropped and the rest is cut back to the first
								// '#'.
								String s = prefs.getString("LOG", "");
								s += "\n* " + getDateTime()
										+ ": Saver Started\n\n";
								SharedPreferences.Editor editor = prefs.edit();
								if (s.length() > 2000) {
									s = s.substring(1000);
									s = s.substring(s.indexOf("#"));
								}
								editor.putString("LOG", s);
								editor.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The services start before rubat is saved, and brighttogg(false) then
							// dims the screen.
							StartScreen();
							rubat = true;
							SaveShared(1);
							brighttogg(false);
							Toast.makeText(getBaseContext(), "Saver started!",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// The flag is cleared and saved before any view or service change, so the
						// store already reads stopped if a later step throws.
						rubat = false;
						SaveShared(1);
						try {
							btn1.setText(buttextstart);
							btn1.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.butoff, 0, 0, 0);
							try {
								prefs = getSharedPreferences(prefName,
										MODE_PRIVATE);
								String s = prefs.getString("LOG", "");
								s += "\n* " + getDateTime()
										+ ": Saver Stopped\n\n";
								SharedPreferences.Editor editor = prefs.edit();
								if (s.length() > 2000) {
									s = s.substring(1000);
									s = s.substring(s.indexOf("#"));
								}
								editor.putString("LOG", s);
								editor.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Stops the screen service and both worker services, then raises
							// brightness and clears the stored restore flags with SaveShared(-1).
							StopScreen();
							Intent in1 = new Intent(cont, BatOff.class);
							try {
								stopService(in1);
							} catch (Exception e) {
							}
							Intent in = new Intent(cont, BatOn.class);
							try {
								stopService(in);
							} catch (Exception e) {
							}
							brighttogg(true);
							SaveShared(-1);
							Toast.makeText(getBaseContext(), "Saver stopped!",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "Operation failed!!",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Missing keys fall back to a count of 1 and false flags.
	 */
	private void LoadShared() {
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		m_numused = prefs.getInt(NUMBER_USAGE, 1);
		rubat = prefs.getBoolean(RUN_BATTERY, false);
		havetoSetNetworkOn = prefs.getBoolean(HAVETOTURNDATA_ON, false);
		wifiIsDisabled = prefs.getBoolean(HAVETOTURNWIFI_ON, false);
		hastoOnBT = prefs.getBoolean(BLUETOOTHTURN, false);
	}

	/**
	 * Uses Date.toString, so the text is in the default local format and time zone; an empty
	 * string is returned if anything throws.
	 */
	private String getDateTime() {
		String s = "";
		try {
			long ms = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ms);
			Date date = cal.getTime();
			s = date.toString();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Reads the private mService field of ConnectivityManager by reflection and calls its hidden
	 * setMobileDataEnabled(boolean). Only when that call itself throws, and justonce is still set,
	 * does it hand over to the telephony route; every other failure is ignored.
	 */
	private void setMobileDataEnabledGingerplus(Context context, boolean enabled) {
		try {
			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class<?> conmanClass;
			conmanClass = Class.forName(conman.getClass().getName());
			final java.lang.reflect.Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			iConnectivityManager = iConnectivityManagerField.get(conman);
			final Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (ClassNotFoundException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
			if (justonce) {
				justonce = false;
				switchMobileDataEnabledGingerLess(context, enabled);
			}
		}
	}

	/**
	 * Gets the telephony binder through the hidden getITelephony and calls disableDataConnectivity
	 * or enableDataConnectivity. When the invoked method throws, it hands back to
	 * setMobileDataEnabledGingerplus once. Because justonce is then false, the two methods cannot
	 * call each other endlessly.
	 */
	private void switchMobileDataEnabledGingerLess(Context cont, boolean flag) {
		Method getITelephonyMethod = null, dataConnSwitchmethod = null;
		Class telephonyManagerClass = null;
		Object ITelephonyStub = null;
		Class ITelephonyClass = null;
		TelephonyManager telephonyManager = (TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			telephonyManagerClass = Class.forName(telephonyManager.getClass()
					.getName());
		} catch (ClassNotFoundException e1) {
		}
		try {
			getITelephonyMethod = telephonyManagerClass
					.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
			ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
			if (!flag)
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("disableDataConnectivity");
			else
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("enableDataConnectivity");
			dataConnSwitchmethod.setAccessible(true);
			dataConnSwitchmethod.invoke(ITelephonyStub);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
			if (justonce) {
				justonce = false;
				setMobileDataEnabledGingerplus(cont, flag);
			}

		} catch (ClassNotFoundException e1) {
		}
	}

	/**
	 * Acts only while checkBoxbtonoff is unchecked. Off switches Bluetooth off if it is enabled or
	 * discovering and remembers that; on switches it back on only if this code turned it off. An
	 * exception clears the memory.
	 */
	public void bttogg(boolean tog) {
		boolean hasBluetooth = true;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(cont);
		try {
			boolean btonoff = prefs.getBoolean("checkBoxbtonoff", false);
			if (!btonoff) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				// getDefaultAdapter returns null on devices without Bluetooth, and the method then
				// does nothing.
				hasBluetooth = mBluetoothAdapter != null;
				if (hasBluetooth) {
					try {
						if (tog) {
							if (hastoOnBT) {
								mBluetoothAdapter.enable();
								hastoOnBT = false;
							}
						} else {
							if (mBluetoothAdapter.isEnabled()
									|| mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.disable();
								hastoOnBT = true;
							}
						}
					} catch (Exception e) {
						hastoOnBT = false;
					}
					// The flag is saved after every attempt on a device with an adapter, even when
					// nothing changed.
					SaveShared(5);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Unless checkBoxsbonoff is set, dimming sets window brightness 0.35 and system brightness 89,
	 * and restoring sets 0.6 and 153. On the 0 to 255 scale, 89/255 is about 0.35 and 153/255 is
	 * 0.6.
	 */
	public void brighttogg(boolean tog) {
		boolean sbonoff = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(cont);
		try {
			sbonoff = prefs.getBoolean("checkBoxsbonoff", false);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (!sbonoff) {
			if (!tog) {
				int bval = 89;
				// Writes up to ten times and stops at the first exception, such as a null
				// mBrightness or no permission to change system settings.
				for (int i = 0; i < 10; i++) {
					try {
						mBrightness.setBrightness(0.35f);
						android.provider.Settings.System.putInt(
								getContentResolver(),
								android.provider.Settings.System.SCREEN_BRIGHTNESS,
								bval);
					} catch (Exception e) {
						break;
					}
				}
			} else {
				int prevBrightnessValue = 153;
				for (int i = 0; i < 10; i++) {
					try {
						mBrightness.setBrightness(0.6f);
						android.provider.Settings.System.putInt(
								getContentResolver(),
								android.provider.Settings.System.SCREEN_BRIGHTNESS,
								prevBrightnessValue);
					} catch (Exception e) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver set up in onCreate; the catch covers the case where
		// registration had failed.
		super.onDestroy();
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
		}
	}
}
