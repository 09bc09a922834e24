package com.talrora.batsaverprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void mainScreenShowsBothTabs() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		BatMain main = Robolectric.buildActivity(BatMain.class).setup().get();
		TabHost host = main.getTabHost();
		assertEquals(2, host.getTabWidget().getTabCount());
		Activity bat = main.getLocalActivityManager().getActivity("Battery Saver");
		assertTrue(bat instanceof Battery);
		assertEquals("45%", ((TextView) bat.findViewById(R.id.textViewlevel)).getText().toString());
		host.setCurrentTab(1);
		assertTrue(main.getLocalActivityManager().getActivity("Settings") instanceof Settings);
	}
}
