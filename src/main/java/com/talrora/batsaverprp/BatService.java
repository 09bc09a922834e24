package com.talrora.batsaverprp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Started by each Alarm00 while the screen is locked: brings the networks back for a sync
 * (BatOn), then arms the next cycle as a screen-off does (UpdateService with screen_state true:
 * OffAlarm after the wait, then the next Alarm00), and stops itself.
 */
public class BatService extends Service {
	private static final String RUN_BATTERY = "runbattery";
	private String prefName = "MyPref";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
			if (prefs.getBoolean(RUN_BATTERY, false)) {
				startService(new Intent(this, BatOn.class));
				Intent i = new Intent(this, UpdateService.class);
				i.putExtra("screen_state", true);
				startService(i);
			}
		} catch (Exception e) {
		}
		stopSelf();
		return START_NOT_STICKY;
	}
}
