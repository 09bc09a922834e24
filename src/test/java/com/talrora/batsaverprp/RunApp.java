/*
 * Sends one sticky battery broadcast, launches BatMain through the package's launch intent as a
 * launcher would, prints the Battery tab's texts and draws the whole window into a PNG under
 * target. Native graphics mode makes the drawing produce real pixels.
 */
package com.talrora.batsaverprp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as the phone would, gives it one battery
 * broadcast, prints the Battery tab's texts and saves a picture of the window. Not part of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the phone's part: the sticky battery state
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 72).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 301).putExtra(BatteryManager.EXTRA_VOLTAGE, 4010)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
		// The launch intent resolves to the launcher activity declared for the app, checking that
		// BatMain is reachable that way.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = Robolectric.buildActivity(BatMain.class, launch).setup().get();
		// The Battery tab is found under its tab id "Battery Saver".
		Activity bat = ((BatMain) main).getLocalActivityManager().getActivity("Battery Saver");
		int[] ids = { R.id.textViewlevel, R.id.textViewhealth, R.id.textViewtemp, R.id.textViewvolt,
				R.id.textViewtech, R.id.textViewcall, R.id.textViewaudio, R.id.textViewnet,
				R.id.textViewvideo, R.id.buttonbatboost };
		for (int id : ids) {
			// The button id is in the list too: a Button is a TextView, so the cast holds.
			System.out.println(((TextView) bat.findViewById(id)).getText());
		}
		View root = main.getWindow().getDecorView();
		// The decor view has been laid out by setup, so its width and height are not zero.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/batmain.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/batmain.png");
	}
}
