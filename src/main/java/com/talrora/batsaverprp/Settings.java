package com.talrora.batsaverprp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The "Settings" tab: shows R.xml.prefs, whose values land in the default shared preferences.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
