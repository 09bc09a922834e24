package com.talrora.batsaverprp;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Hides the saver's icon: goes to the foreground under ScreenService's notification id, then
 * leaves it removing that notification, and stops itself. ScreenService stays in the foreground.
 * Battery starts this just before ScreenService, so the leaving waits a moment for
 * ScreenService to be in the foreground first.
 */
public class DummyService extends Service {
	Handler mHandler = new Handler();

	private Runnable mVanish = new Runnable() {
		public void run() {
			try {
				stopForeground(true);
			} catch (Exception e) {
			}
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Notification notification = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher).build();
			startForeground(ScreenService.NOTIFICATION_ID, notification);
		} catch (Exception e) {
		}
		mHandler.postDelayed(mVanish, 1000);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
