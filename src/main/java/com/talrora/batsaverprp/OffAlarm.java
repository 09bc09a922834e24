package com.talrora.batsaverprp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OffAlarm extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // The wait after the screen went off is over: BatOff switches the networks off.
        Intent service_intent = new Intent(context, BatOff.class);
        context.startService(service_intent);

    }

}
