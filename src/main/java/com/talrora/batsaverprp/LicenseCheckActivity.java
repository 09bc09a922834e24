package com.talrora.batsaverprp;

import android.app.Activity;

/**
 * Base activity of Battery. It runs no licence check of its own.
 */
public class LicenseCheckActivity extends Activity {
}
