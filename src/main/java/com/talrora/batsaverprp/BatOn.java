package com.talrora.batsaverprp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

/**
 * Started service for the way back: switches on again what BatOff switched off, by the flags in
 * "MyPref", clears those flags, then stops itself. It shares BatOff's flags and helpers.
 */
public class BatOn extends BatOff {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = BatOn.this.getApplicationContext();
		try {
			LoadShared();
			TurnOn();
		} catch (Exception e) {
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	private void TurnOn() {
		// Bluetooth only comes back if the bluetoothturn flag says BatOff switched it off.
		bttogg(true);
		ContentResolver.setMasterSyncAutomatically(true);
		if (wifiIsDisabled) {
			WifiManager wifiManager = (WifiManager) BatOn.this
					.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
			wifiIsDisabled = false;
			addLog("Turned ON WiFi");
		}
		if (havetoSetNetworkOn) {
			if (android.os.Build.VERSION.SDK_INT > 9) {
				setMobileDataEnabledGingerplus(BatOn.this, true);
			} else {
				switchMobileDataEnabledGingerLess(BatOn.this, true);
			}
			havetoSetNetworkOn = false;
			addLog("Turned ON Data connection");
		}
		SaveShared(0);
	}

	/**
	 * Appends a "# date: text" line to LOG, trimmed as BatOff trims it.
	 */
	private void addLog(String text) {
		try {
			SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
			String s = prefs.getString("LOG", "");
			s = s + "# " + getDateTime() + ": " + text + "\n\n";
			if (s.length() > 2000) {
				s = s.substring(1000);
				s = s.substring(s.indexOf("#"));
			}
			prefs.edit().putString("LOG", s).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
