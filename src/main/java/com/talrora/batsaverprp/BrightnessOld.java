package com.talrora.batsaverprp;

import android.content.Context;
import android.provider.Settings;

/**
 * Sets the system brightness setting (0 to 255), for platforms without window brightness.
 */
public class BrightnessOld extends Brightness {
	private Context mContext;

	/**
	 * Throws where the platform has no brightness setting.
	 */
	public static void checkAvailable() throws NoSuchFieldException {
		Settings.System.class.getField("SCREEN_BRIGHTNESS");
	}

	public BrightnessOld(Context context) {
		mContext = context;
	}

	@Override
	public void setBrightness(float level) {
		Settings.System.putInt(mContext.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, (int) (level * 255));
	}
}
