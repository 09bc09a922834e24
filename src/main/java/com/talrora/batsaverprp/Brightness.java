package com.talrora.batsaverprp;

/**
 * Fallback for platforms with no brightness route: it changes nothing. BrightnessNew and
 * BrightnessOld override setBrightness.
 */
public class Brightness {

	/**
	 * level runs from 0 (darkest) to 1 (brightest).
	 */
	public void setBrightness(float level) {
	}
}
