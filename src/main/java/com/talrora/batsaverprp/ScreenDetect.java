/*
 * Restarts UpdateService whenever the screen turns on or off, and passes the new state as the
 * boolean extra "screen_state". It does this only while the "runbattery" flag in the MyPref
 * preferences is true. Any exception in the handler is swallowed, so a failed restart makes no
 * sound.
 */
package com.talrora.batsaverprp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenDetect extends BroadcastReceiver {

	private boolean screenOff=true;
	private Context cont;
	private static final String RUN_BATTERY="runbattery";
	private String prefName="MyPref";

	  @Override
      public void onReceive(Context context, Intent intent) {
		 
		 try{ 
         
         cont= context.getApplicationContext();

      	
         SharedPreferences prefs = cont.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
         // The flag is read on every broadcast, so turning it off takes effect at the next screen
         // change without unregistering the receiver.
         boolean  v =prefs.getBoolean(RUN_BATTERY, false);
         if(v){
        	
        	 
	         if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            
	             screenOff = true;
	             // The service is stopped first, with any failure ignored, and then started again
	             // carrying the new screen state.
	             Intent i = new Intent(cont, UpdateService.class);
	             i.putExtra("screen_state", screenOff);
	             try{
	            		 cont.stopService(i);}
	             catch(Exception e){}
	             cont.startService(i);
	         } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	          
	             screenOff = false;
	             Intent i = new Intent(cont, UpdateService.class);
	             i.putExtra("screen_state", screenOff);
	             try{
	            		 cont.stopService(i);}
	             catch(Exception e){}
	             cont.startService(i);
	         }
      }
		 }
		catch(Exception e){} 
      }

}
