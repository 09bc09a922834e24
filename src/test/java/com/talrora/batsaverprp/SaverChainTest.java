/*
 * Runs the saver's services and receivers under Robolectric, step by step from screen watch to
 * switching off, the timed sync cycle, switching back on, boot and the hidden icon. Robolectric
 * only records service starts, so a test moves the chain on by building the recorded service and
 * running its start command, or by delivering broadcasts and idling the main looper. Before each
 * test the saver runs with WiFi, Bluetooth, sync and both networks on; keyguard restricted input
 * mode stands for a locked screen. atHour changes the default time zone, which is put back after
 * each test.
 */
package com.talrora.batsaverprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 9 to 16 and 18: the screen watch, switching off and back on, the sync cycle, boot and the icon. */
@RunWith(RobolectricTestRunner.class)
public class SaverChainTest {
	/**
	 * Kept so restoreZone can undo atHour.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences my = app.getSharedPreferences("MyPref", 0);
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowApplication phone = shadowOf(app);

	@Before
	public void saverRunningAllOn() {
		// BatOff's background task runs at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		my.edit().putBoolean("runbattery", true).commit();
		wifi.setWifiEnabled(true);
		shadowOf(bluetooth).setEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
		connected(ConnectivityManager.TYPE_WIFI, true);
		connected(ConnectivityManager.TYPE_MOBILE, true);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(ZONE);
	}

	private void connected(int type, boolean up) {
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
	}

	private void locked(boolean up) {
		// Locked means the keyguard is in restricted input mode; BatOff switches nothing off while
		// it reads false.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(up);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void seconds(int n) {
		// Moves the clock on by n seconds and runs every delayed task due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	/** The service starts recorded since the last call, as the phone would hand them on. */
	private List<Intent> started() {
		List<Intent> all = new ArrayList<>();
		// Drains the whole queue, so other starts recorded so far are lost to later calls.
		for (Intent i; (i = phone.getNextStartedService()) != null;) {
			all.add(i);
		}
		return all;
	}

	private List<String> names(List<Intent> intents) {
		List<String> names = new ArrayList<>();
		for (Intent i : intents) {
			names.add(i.getComponent().getClassName().replace("com.talrora.batsaverprp.", ""));
		}
		return names;
	}

	private List<String> stopped() {
		List<Intent> all = new ArrayList<>();
		for (Intent i; (i = phone.getNextStoppedService()) != null;) {
			all.add(i);
		}
		return names(all);
	}

	/** Runs the last recorded start of the given service. */
	private <T extends Service> T handOn(Class<T> type) {
		// Every recorded start is consumed here, not only the matching one; a test that needs the
		// others calls started() before handOn.
		Intent start = null;
		for (Intent i : started()) {
			if (i.getComponent().getClassName().equals(type.getName())) {
				start = i;
			}
		}
		assertNotNull(type.getSimpleName() + " was not started", start);
		// The service is built from the recorded intent, so extras such as screen_state reach it.
		return Robolectric.buildService(type, start).create().startCommand(0, 1).get();
	}

	private void screen(boolean off) {
		UpdateService u = Robolectric.buildService(UpdateService.class,
				new Intent(app, UpdateService.class).putExtra("screen_state", off)).create().startCommand(0, 1).get();
		// UpdateService must stop itself after each screen change.
		assertTrue(shadowOf(u).isStoppedBySelf());
	}

	/** The alarm that starts the given receiver, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Alarms are matched by the component of the intent inside their PendingIntent.
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				return a;
			}
		}
		return null;
	}

	/** Sets the default time zone so that the local hour now is the given one. */
	private static void atHour(int hour) {
		// The offset lies in -12 to 11: at 20 UTC and a wanted hour of 12, floorMod(12 - 20 + 12,
		// 24) - 12 = -8, so UTC-8 makes it noon locally.
		int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
	}

	private static void assertAt(long when, ShadowAlarmManager.ScheduledAlarm alarm) {
		assertAt("", when, alarm);
	}

	/** The clock runs on while the service works: a second either side. */
	private static void assertAt(String what, long when, ShadowAlarmManager.ScheduledAlarm alarm) {
		// as doubles: a float would round both times to steps of about 131 seconds
		assertEquals(what, (double) when, (double) alarm.triggerAtTime, 1000);
	}

	private String log() {
		return my.getString("LOG", "");
	}

	@Test
	public void screenServiceWatchesTheScreen() {
		// ScreenService goes to the foreground under notification id 0x45 and registers for screen
		// broadcasts.
		ScreenService s = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1).get();
		assertEquals(0x45, shadowOf(s).getLastForegroundNotificationId());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(handOnScreenState());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(handOnScreenState());
	}

	private boolean handOnScreenState() {
		List<Intent> starts = started();
		assertEquals(List.of("UpdateService"), names(starts));
		return starts.get(0).getBooleanExtra("screen_state", false);
	}

	@Test
	public void screenDetectRegisteredOnlyWhileSaverRuns() {
		// With runbattery false no screen receiver is registered, so a screen-off starts nothing.
		my.edit().putBoolean("runbattery", false).commit();
		Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(List.of(), started());
	}

	@Test
	public void screenOffArmsOffAlarmAndSyncAlarm() {
		atHour(12);
		// A wait of 60000 ms puts OffAlarm one minute ahead; the day sync interval keeps its
		// default 3, in steps of 300000 ms, so Alarm00 comes after 15 minutes.
		settings.edit().putString("listprefwait", "60000").commit();
		long now = System.currentTimeMillis();
		screen(true);
		assertAt(now + 60000, alarm(OffAlarm.class));
		assertAt(now + 3 * 300000, alarm(Alarm00.class));
		assertTrue(log().contains(": Screen OFF\n"));
	}

	@Test
	public void syncIntervalFollowsTheHourOfTheNextCheck() {
		settings.edit().putString("listprefbatsaveintday", "12").commit();
		// Each row is an hour and the expected steps of 300000 ms: hours 5 and 14 take the day
		// value 12 (one hour), hours 3, 22 and 23 the night default 24 (two hours).
		int[][] cases = { { 3, 24 }, { 5, 12 }, { 14, 12 }, { 22, 24 }, { 23, 24 } };
		for (int[] c : cases) {
			atHour(c[0]);
			long now = System.currentTimeMillis();
			screen(true);
			assertAt("hour " + c[0], now + c[1] * 300000L, alarm(Alarm00.class));
		}
	}

	@Test
	public void offAlarmStartsBatOffWhichSwitchesOff() {
		locked(true);
		new OffAlarm().onReceive(app, new Intent());
		BatOff off = handOn(BatOff.class);
		// Idling lets the work BatOff queued on the main looper finish before the states are read.
		idle();
		assertFalse(bluetooth.isEnabled());
		assertFalse(wifi.isWifiEnabled());
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertTrue(my.getBoolean("bluetoothturn", false));
		assertTrue(my.getBoolean("havetoturnonwifi", false));
		assertTrue(my.getBoolean("havetoturnondata", false));
		// Data is logged before WiFi: its entry is followed by another, while the log ends with
		// WiFi.
		assertTrue(log().contains(": Turned OFF Data connection\n\n# "));
		assertTrue(log().endsWith(": Turned OFF WiFi\n\n"));
		assertTrue(shadowOf(off).isStoppedBySelf());
	}

	/** The hidden data switches of a phone that refuses them, as without the permission. */
	public static class RefusingSwitch {
		/**
		 * Counts every attempt, each of which is refused.
		 */
		int calls;

		public void setMobileDataEnabled(boolean on) {
			calls++;
			throw new SecurityException("refused");
		}

		public void disableDataConnectivity() {
			calls++;
			throw new SecurityException("refused");
		}
	}

	static class RefusingConnectivity extends ConnectivityManager {
		/**
		 * The RefusingSwitch is kept in a private field named mService, the name given to
		 * ConnectivityManager's own service field.
		 */
		private final Object mService;

		RefusingConnectivity(Context c, Object service) {
			// The empty IConnectivityManager.Default only satisfies the constructor.
			super(c, new IConnectivityManager.Default());
			mService = service;
		}
	}

	static class RefusingTelephony extends TelephonyManager {
		private final Object service;

		RefusingTelephony(Context c, Object service) {
			super(c);
			this.service = service;
		}

		/**
		 * Private, as TelephonyManager's own getITelephony is, and returns the RefusingSwitch.
		 */
		private Object getITelephony() {
			return service;
		}
	}

	@Test
	public void refusedDataSwitchTriesEachWayOnce() {
		RefusingSwitch hidden = new RefusingSwitch();
		ShadowContextImpl services = Shadow.extract(app.getBaseContext());
		services.setSystemService(Context.CONNECTIVITY_SERVICE, new RefusingConnectivity(app, hidden));
		services.setSystemService(Context.TELEPHONY_SERVICE, new RefusingTelephony(app, hidden));
		locked(true);
		Robolectric.buildService(BatOff.class).create().startCommand(0, 1);
		// Two calls: each data switch was tried once, and neither refusal kept WiFi on.
		assertEquals(2, hidden.calls);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void nothingSwitchedOffUnlockedOrStopped() {
		// An unlocked screen, and then a stopped saver, must each leave everything on, set no flag
		// and write no log.
		locked(false);
		Robolectric.buildService(BatOff.class).create().startCommand(0, 1);
		locked(true);
		my.edit().putBoolean("runbattery", false).commit();
		BatOff off = Robolectric.buildService(BatOff.class).create().startCommand(0, 1).get();
		idle();
		assertTrue(shadowOf(off).isStoppedBySelf());
		assertTrue(bluetooth.isEnabled());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertFalse(my.getBoolean("havetoturnonwifi", false));
		assertEquals("", log());
	}

	@Test
	public void bluetoothLeftAloneAndLogTrimmed() {
		locked(true);
		// Mobile data is already down and Bluetooth is excluded, so only WiFi is switched off and
		// flagged.
		connected(ConnectivityManager.TYPE_MOBILE, false);
		settings.edit().putBoolean("checkBoxbtonoff", true).commit();
		// 160 entries of 13 characters make 2080, over the 2000 limit; trimming drops the first
		// 1000 characters and then up to the next '#', so about 77 old entries go and the rest
		// still starts at an entry.
		String old = "# old entry\n\n".repeat(160);
		my.edit().putString("LOG", old).commit();
		Robolectric.buildService(BatOff.class).create().startCommand(0, 1);
		assertTrue(bluetooth.isEnabled());
		assertFalse(my.getBoolean("bluetoothturn", false));
		assertFalse(my.getBoolean("havetoturnondata", false));
		assertTrue(log().startsWith("# old entry"));
		assertTrue(log().length() < old.length() - 900);
		assertTrue(log().endsWith(": Turned OFF WiFi\n\n"));
	}

	@Test
	public void screenOnStartsBatOnAndCancelsTheCycle() {
		screen(true);
		// Drains the starts from the screen-off, so only what the screen-on starts is checked.
		started();
		screen(false);
		assertEquals(List.of("BatOn"), names(started()));
		// The screen-on stops any running BatOff and BatService and cancels both alarms.
		assertTrue(stopped().containsAll(List.of("BatOff", "BatService")));
		assertNull(alarm(OffAlarm.class));
		assertNull(alarm(Alarm00.class));
		assertTrue(log().endsWith(": Screen ON\n"));
	}

	@Test
	public void batOnRestoresWhatBatOffSwitchedOff() {
		locked(true);
		// BatOff runs first so the flags are set; BatOn then restores each and clears its flag.
		Robolectric.buildService(BatOff.class).create().startCommand(0, 1);
		screen(false);
		BatOn on = handOn(BatOn.class);
		assertTrue(bluetooth.isEnabled());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertFalse(my.getBoolean("bluetoothturn", true));
		assertFalse(my.getBoolean("havetoturnonwifi", true));
		assertFalse(my.getBoolean("havetoturnondata", true));
		assertTrue(log().contains(": Turned ON WiFi\n\n"));
		assertTrue(log().contains(": Turned ON Data connection\n\n"));
		assertTrue(shadowOf(on).isStoppedBySelf());
	}

	@Test
	public void batOnLeavesAloneWhatBatOffDidNotSwitchOff() {
		// Nothing was switched off by the saver, so the flags stay unset and BatOn turns nothing
		// on and logs nothing.
		wifi.setWifiEnabled(false);
		shadowOf(bluetooth).setEnabled(false);
		Robolectric.buildService(BatOn.class).create().startCommand(0, 1);
		assertFalse(bluetooth.isEnabled());
		assertFalse(wifi.isWifiEnabled());
		assertEquals("", log());
	}

	@Test
	public void syncAlarmBringsNetworksBackAndArmsNextCycle() {
		atHour(12);
		new Alarm00().onReceive(app, new Intent());
		BatService sync = handOn(BatService.class);
		assertTrue(shadowOf(sync).isStoppedBySelf());
		List<Intent> starts = started();
		// BatService starts BatOn, then UpdateService with screen_state true, which arms the next
		// cycle as a screen-off would.
		assertEquals(List.of("BatOn", "UpdateService"), names(starts));
		assertTrue(starts.get(1).getBooleanExtra("screen_state", false));
		long now = System.currentTimeMillis();
		Robolectric.buildService(UpdateService.class, starts.get(1)).create().startCommand(0, 1);
		// The default wait of 30000 ms sets OffAlarm; the default day interval of 3 steps sets
		// Alarm00 15 minutes ahead.
		assertAt(now + 30000, alarm(OffAlarm.class));
		assertAt(now + 3 * 300000, alarm(Alarm00.class));
	}

	@Test
	public void syncAlarmDoesNothingWhenSaverStopped() {
		// With the saver stopped, BatService starts nothing.
		my.edit().putBoolean("runbattery", false).commit();
		new Alarm00().onReceive(app, new Intent());
		handOn(BatService.class);
		assertEquals(List.of(), started());
	}

	@Test
	public void bootStartsScreenServiceOnceEnabled() {
		settings.edit().putBoolean("checkBoxstartatreboot", true).commit();
		my.edit().putBoolean("runbattery", false).commit();
		Battery b = Robolectric.buildActivity(Battery.class).setup().get();
		// The start click sets runbattery and enables the boot receiver, so the boot broadcast
		// reaches it.
		b.findViewById(R.id.buttonbatboost).performClick();
		started();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(List.of("ScreenService"), names(started()));
	}

	@Test
	public void dummyServiceHidesTheIcon() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
		// DummyService goes to the foreground under the same id 0x45 as ScreenService.
		DummyService dummy = Robolectric.buildService(DummyService.class).create().startCommand(0, 1).get();
		assertEquals(0x45, shadowOf(dummy).getLastForegroundNotificationId());
		assertNotNull(shadowOf(nm).getNotification(0x45));
		// After its one-second delay DummyService leaves the foreground, which removes
		// notification 0x45, and stops itself.
		seconds(1);
		assertNull(shadowOf(nm).getNotification(0x45));
		assertTrue(shadowOf(dummy).isStoppedBySelf());
	}

	@Test
	public void screenReceiverSwitchesOffAfterTheWaitAndBackOn() {
		// ScreenReceiver works without the alarms: WiFi is still on at 29 seconds and switched off
		// at 30, the default wait.
		app.registerReceiver(new ScreenReceiver(app), screenFilter());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		seconds(29);
		assertTrue(wifi.isWifiEnabled());
		seconds(1);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(my.getBoolean("havetoturnondata", false));
		assertTrue(log().contains(": Turned OFF Data connection\n\n# "));
		assertTrue(log().endsWith(": Turned OFF WiFi\n\n"));
		// The networks are marked down, as after the switch-off, before the screen comes back on.
		connected(ConnectivityManager.TYPE_WIFI, false);
		connected(ConnectivityManager.TYPE_MOBILE, false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		// both come back at once, not data only on a later screen-on
		assertTrue(wifi.isWifiEnabled());
		assertFalse(my.getBoolean("havetoturnondata", true));
		assertTrue(log().contains(": Turned ON WiFi\n\n# "));
		assertTrue(log().endsWith(": Turned ON Data connection\n\n"));
	}

	@Test
	public void wifiOnlyDeviceStillSwitchesWifi() {
		// a tablet without a mobile radio has no mobile network info
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		locked(true);
		Robolectric.buildService(BatOff.class).create().startCommand(0, 1);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(my.getBoolean("havetoturnonwifi", false));
		wifi.setWifiEnabled(true);
		app.registerReceiver(new ScreenReceiver(app), screenFilter());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		seconds(30);
		assertFalse(wifi.isWifiEnabled());
		connected(ConnectivityManager.TYPE_WIFI, false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void screenOnBeforeTheWaitCancelsTheSwitchOff() {
		app.registerReceiver(new ScreenReceiver(app), screenFilter());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The screen comes back after 10 seconds, before the 30-second wait ends, so nothing may
		// be switched off even once the wait has passed.
		seconds(10);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		seconds(30);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(log().contains("Turned OFF"));
	}

	private static IntentFilter screenFilter() {
		// The test receivers hear both screen-off and screen-on.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		return filter;
	}
}
