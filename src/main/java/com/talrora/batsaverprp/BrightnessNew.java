package com.talrora.batsaverprp;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets the brightness of the activity's own window.
 */
public class BrightnessNew extends Brightness {
	private Activity mActivity;

	/**
	 * Throws where the window has no screenBrightness attribute.
	 */
	public static void checkAvailable() throws NoSuchFieldException {
		WindowManager.LayoutParams.class.getField("screenBrightness");
	}

	public BrightnessNew(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void setBrightness(float level) {
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.screenBrightness = level;
		mActivity.getWindow().setAttributes(lp);
	}
}
