/*
 * Starts BatService each time the broadcast arrives and does nothing else with the received
 * intent.
 */
package com.talrora.batsaverprp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm00 extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        Intent service_intent = new Intent(context, BatService.class);
        context.startService(service_intent);

    }

}
