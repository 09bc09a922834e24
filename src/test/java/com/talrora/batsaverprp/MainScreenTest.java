/*
 * Drives Battery, BatMain and Settings under Robolectric by posting sticky ACTION_BATTERY_CHANGED
 * broadcasts, then checks texts, drawables, brightness, started and stopped services,
 * notifications, toasts and dialogs. App state such as runbattery, LOG, numused and hasrated sits
 * in MyPref, while the user's choices sit in the default preferences, so each test writes one or
 * the other before opening a screen. Every broadcast is followed by idling the main looper so
 * receivers have run before anything is asserted.
 */
package com.talrora.batsaverprp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 8: the tab screen, the battery status, Start/Stop, the dialogs, alerts, menu and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences my = app.getSharedPreferences("MyPref", 0);
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Scale 100 makes the level the percentage; temperature is in tenths of a degree and voltage
	 * in millivolts, so 312 shows as "31.20 °C" and 4123 as "4.12 V".
	 */
	private static Intent battery(int level, int health, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
				.putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	private void send(int level, int health, int plugged) {
		// Sticky, so a Battery opened afterwards still receives this state when it registers its
		// receiver.
		app.sendStickyBroadcast(battery(level, health, plugged));
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including broadcast delivery and dialog
		// button handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Battery open() {
		return Robolectric.buildActivity(Battery.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Drawables are compared by the resource id they were loaded from, not by identity.
	 */
	private static int res(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** Class names of the services started (or stopped) since the last call. */
	private List<String> services(boolean started) {
		ShadowApplication sa = shadowOf(app);
		List<String> names = new ArrayList<>();
		// Each call takes an entry off Robolectric's queue, so calling this once beforehand
		// discards earlier starts or stops.
		for (Intent i; (i = started ? sa.getNextStartedService() : sa.getNextStoppedService()) != null;) {
			names.add(i.getComponent().getClassName().replace("com.talrora.batsaverprp.", ""));
		}
		return names;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * -1 is returned only when nothing ever wrote the setting, which the brightness-setting test
	 * relies on.
	 */
	private static int brightness() {
		return android.provider.Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	@Test
	public void mainScreenShowsBothTabs() {
		app.sendStickyBroadcast(battery(45, BatteryManager.BATTERY_HEALTH_GOOD, 0));
		// The Settings tab's activity exists only after its tab is shown, hence setCurrentTab(1)
		// before looking it up.
		BatMain main = Robolectric.buildActivity(BatMain.class).setup().get();
		TabHost host = main.getTabHost();
		assertEquals(2, host.getTabWidget().getTabCount());
		Activity bat = main.getLocalActivityManager().getActivity("Battery Saver");
		assertEquals("45%", text(bat, R.id.textViewlevel));
		host.setCurrentTab(1);
		assertTrue(main.getLocalActivityManager().getActivity("Settings") instanceof Settings);
	}

	@Test
	public void batteryStatusShowsTheBroadcast() {
		app.sendStickyBroadcast(battery(45, BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_AC));
		Battery b = open();
		assertEquals("45%", text(b, R.id.textViewlevel));
		// With good health the label follows the charge, and 45% gives "Weak".
		assertEquals("Weak", text(b, R.id.textViewhealth));
		assertEquals("31.20 °C", text(b, R.id.textViewtemp));
		assertEquals("4.12 V", text(b, R.id.textViewvolt));
		assertEquals("Li-ion", text(b, R.id.textViewtech));
		assertEquals("Avg. Talk Time: 2Hr 19m", text(b, R.id.textViewcall));
		assertEquals("Avg. Audio Playback: 4Hr 25m", text(b, R.id.textViewaudio));
		// Plugged into AC gives the charg icon; 45% falls in the fifty picture's band.
		assertEquals(R.drawable.charg, res(((ImageView) b.findViewById(R.id.imcharge)).getDrawable()));
		assertEquals(R.drawable.batimgfifty, res(b.findViewById(R.id.imageViewbat).getBackground()));
	}

	@Test
	public void healthLabelComesFromHealthThenFromCharge() {
		Battery b = open();
		// Levels 81 and 80 pin the edge between Strong and Good; cold health falls back to the
		// charge label, dead, overheat and over-voltage are named at any level, and an unspecified
		// failure at 90% still reads "Weak".
		Object[][] cases = { { 81, BatteryManager.BATTERY_HEALTH_GOOD, "Strong" },
				{ 80, BatteryManager.BATTERY_HEALTH_GOOD, "Good" }, { 50, BatteryManager.BATTERY_HEALTH_COLD, "Weak" },
				{ 20, BatteryManager.BATTERY_HEALTH_GOOD, "Weakest" }, { 90, BatteryManager.BATTERY_HEALTH_DEAD, "Dead" },
				{ 90, BatteryManager.BATTERY_HEALTH_OVERHEAT, "Over Heat" },
				{ 90, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, "Over Voltage" },
				{ 90, BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, "Weak" } };
		for (Object[] c : cases) {
			// The same Battery receives each new broadcast, so its labels are rewritten in place.
			send((Integer) c[0], (Integer) c[1], 0);
			assertEquals("level " + c[0], c[2], text(b, R.id.textViewhealth));
		}
	}

	@Test
	public void batteryPictureFollowsTheBands() {
		Battery b = open();
		// Each level sits just inside a band; 8 and 7 pin the edge between the fifteen and empty
		// pictures.
		int[][] bands = { { 90, R.drawable.batimgfull }, { 78, R.drawable.batimgeightyfive },
				{ 58, R.drawable.batimgseventy }, { 40, R.drawable.batimgfifty }, { 25, R.drawable.batimgthirtyfive },
				{ 8, R.drawable.batimgfifteen }, { 7, R.drawable.batimgempty } };
		for (int[] band : bands) {
			send(band[0], BatteryManager.BATTERY_HEALTH_GOOD, 0);
			assertEquals("level " + band[0], band[1], res(b.findViewById(R.id.imageViewbat).getBackground()));
		}
		// The last broadcast was unplugged, so the charge icon shows chargemp.
		assertEquals(R.drawable.chargemp, res(((ImageView) b.findViewById(R.id.imcharge)).getDrawable()));
	}

	@Test
	public void startAndStopSaver() {
		// Start at reboot is on so the start click can be seen enabling the boot receiver.
		settings.edit().putBoolean("checkBoxstartatreboot", true).commit();
		Battery b = open();
		// Opening writes system brightness 153, which is (int)(0.6 * 255) by BrightnessOld's
		// scaling.
		assertEquals(153, brightness());
		// Both queues are drained so the asserts below see only what the click caused.
		services(true);
		services(false);
		Button button = b.findViewById(R.id.buttonbatboost);
		button.performClick();
		assertEquals("Stop Saver", button.getText().toString());
		assertEquals(R.drawable.buton, res(button.getCompoundDrawables()[0]));
		assertTrue(my.getBoolean("runbattery", false));
		assertTrue(my.getString("LOG", "").contains(": Saver Started"));
		// DummyService is started before ScreenService, the order DummyService's delay depends on.
		assertEquals(List.of("DummyService", "ScreenService"), services(true));
		// While the saver runs brightness drops to 0.35: (int)(0.35 * 255) = 89 system-wide, and
		// 0.35 on the window.
		assertEquals(89, brightness());
		assertEquals(0.35f, b.getWindow().getAttributes().screenBrightness, 0.001);
		ComponentName boot = new ComponentName(app, BroadCastAutoStart.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
		assertEquals("Saver started!", ShadowToast.getTextOfLatestToast());

		// With the setting cleared before stopping, the boot receiver is expected to end up
		// disabled.
		settings.edit().putBoolean("checkBoxstartatreboot", false).commit();
		services(false);
		button.performClick();
		assertEquals("Start Saver", button.getText().toString());
		assertEquals(R.drawable.butoff, res(button.getCompoundDrawables()[0]));
		assertTrue(!my.getBoolean("runbattery", true));
		assertTrue(my.getString("LOG", "").contains(": Saver Stopped"));
		// containsAll, since other stops may be recorded too.
		assertTrue(services(false).containsAll(List.of("ScreenService", "BatOff", "BatOn")));
		assertEquals(153, brightness());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
		assertEquals("Saver stopped!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedRunStateReopensRunningAndBrightnessSettingIsHonoured() {
		// The brightness option is on, so neither opening nor the two clicks below may write
		// system brightness.
		settings.edit().putBoolean("checkBoxsbonoff", true).commit();
		my.edit().putBoolean("runbattery", true).commit();
		Battery b = open();
		Button button = b.findViewById(R.id.buttonbatboost);
		assertEquals("Stop Saver", button.getText().toString());
		// A saved runbattery of true reopens in the running state and starts ScreenService again.
		assertTrue(services(true).contains("ScreenService"));
		button.performClick();
		button.performClick();
		assertEquals(-1, brightness());
	}

	@Test
	public void infoButtonShowsDialog() {
		open().findViewById(R.id.iBat).performClick();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Info", d.getTitle().toString());
		assertTrue(d.getMessage().toString().contains("See Settings"));
	}

	@Test
	public void ratePromptOnNineteenthUseOpensStore() {
		// numused 19 on opening brings the rate prompt; after the positive button the count is 20
		// and hasrated is set.
		my.edit().putInt("numused", 19).commit();
		Battery b = open();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Rate Us", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(my.getBoolean("hasrated", false));
		assertEquals(20, my.getInt("numused", 0));
		assertEquals("market://details?id=com.talrora.batsaverprp", shadowOf(b).getNextStartedActivity().getDataString());
	}

	@Test
	public void ratePromptCountAndStorePageFallback() {
		// Each row is a use count and whether the prompt is expected: 18 gets none, 40 gets one,
		// and 19 gets none once hasrated is true.
		int[][] uses = { { 18, 0 }, { 40, 1 }, { 19, 0 } };
		boolean[] rated = { false, false, true };
		for (int i = 0; i < uses.length; i++) {
			my.edit().putInt("numused", uses[i][0]).putBoolean("hasrated", rated[i]).commit();
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			open();
			AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
			// A prompt counts as shown when the latest dialog differs from the one before opening.
			assertEquals("use " + uses[i][0], uses[i][1] == 1, after != before);
		}
		// no store app: the https page opens instead
		my.edit().putInt("numused", 19).putBoolean("hasrated", false).commit();
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrora.batsaverprp"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);
		// With checkActivities on, starting an intent that no activity resolves throws, so the
		// market link fails and only the registered https page can open.
		shadowOf(app).checkActivities(true);
		Battery b = open();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(page.getDataString(), shadowOf(b).getNextStartedActivity().getDataString());
	}

	@Test
	public void lowAndFullBatteryAlerts() {
		// The low threshold keeps its default 15, so level 15 triggers the low alert with its
		// vibration pattern.
		settings.edit().putBoolean("checkBoxalarmempty", true).putBoolean("checkBoxalarmfull", true).commit();
		open();
		send(15, BatteryManager.BATTERY_HEALTH_GOOD, 0);
		Notification n = notifications().get(0);
		assertEquals("Battery low, Remaining: 15%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Vibrator v = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 200, 500, 200, 500, 200, 500, 200, 500 }, shadowOf(v).getPattern());
		// A full, plugged-in battery gives the charged notification instead.
		send(100, BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_AC);
		n = notifications().get(0);
		assertEquals("Battery charged to 100%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void lowAlertKeepsToItsThresholdAndANonNumberSkipsBothAlerts() {
		settings.edit().putBoolean("checkBoxalarmempty", true).putBoolean("checkBoxalarmfull", true)
				.putString("listpreflowlevel", "20").commit();
		open();
		// 21 stays quiet and 20 alerts, so the threshold itself counts as low.
		send(21, BatteryManager.BATTERY_HEALTH_GOOD, 0);
		assertEquals(0, notifications().size());
		send(20, BatteryManager.BATTERY_HEALTH_GOOD, 0);
		assertEquals(1, notifications().size());
		((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
		// A threshold that is not a number keeps even a full battery from raising any
		// notification.
		settings.edit().putString("listpreflowlevel", "low").commit();
		send(100, BatteryManager.BATTERY_HEALTH_GOOD, 0);
		assertEquals(0, notifications().size());
	}

	@Test
	public void optionsMenu() {
		// The LOG text is later shown in the History dialog behind two newlines.
		my.edit().putString("LOG", "# Turned OFF WiFi\n").commit();
		BatMain main = Robolectric.buildActivity(BatMain.class).setup().get();
		ShadowActivity s = Shadow.extract(main);
		assertEquals("Rate Us", s.getOptionsMenu().findItem(1).getTitle().toString());
		// Menu items 0 to 3 are share, rate, more apps and history; share wraps an ACTION_SEND
		// intent in a chooser.
		s.clickMenuItem(0);
		Intent share = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		s.clickMenuItem(1);
		assertEquals("market://details?id=com.talrora.batsaverprp", s.getNextStartedActivity().getDataString());
		s.clickMenuItem(2);
		assertTrue(s.getNextStartedActivity().getDataString().startsWith("market://search"));
		s.clickMenuItem(3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("History", shadowOf(d).getTitle().toString());
		assertEquals("\n\n# Turned OFF WiFi\n", shadowOf(d).getMessage().toString());
		// The negative button of History empties LOG.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("", my.getString("LOG", null));
	}

	@Test
	public void settingsHoldEveryKeyWithItsDefault() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		String[][] keys = { { "checkBoxstartatreboot", "false" }, { "checkBoxbtonoff", "false" },
				{ "checkBoxsbonoff", "false" }, { "checkBoxalarmfull", "false" }, { "checkBoxalarmempty", "false" },
				{ "checkBoxscreenlogonoff", "true" }, { "listpreflowlevel", "15" }, { "listprefwait", "30000" },
				{ "listprefbatsaveintday", "3" }, { "listprefbatsaveintnight", "24" } };
		for (String[] k : keys) {
			Preference p = s.findPreference(k[0]);
			assertNotNull(k[0], p);
			if (p instanceof ListPreference) {
				assertEquals(k[0], k[1], ((ListPreference) p).getValue());
				// Each default must also be one of the list's values, not merely stored.
				assertTrue(k[0], ((ListPreference) p).findIndexOfValue(k[1]) >= 0);
			} else {
				assertEquals(k[0], Boolean.parseBoolean(k[1]), ((CheckBoxPreference) p).isChecked());
			}
		}
	}
}
