package com.talrora.batsaverprp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Boot receiver, enabled by Battery only while "Start at reboot" is set. It starts ScreenService
 * again when the saver was running.
 */
public class BroadCastAutoStart extends BroadcastReceiver
{
    private static final String RUN_BATTERY = "runbattery";
    private String prefName = "MyPref";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs.getBoolean(RUN_BATTERY, false)) {
            Intent service_intent = new Intent(context, ScreenService.class);
            context.startService(service_intent);
        }
    }

}
