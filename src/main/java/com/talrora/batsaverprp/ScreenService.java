/*
 * Runs as a foreground service and registers a ScreenDetect receiver for screen on and off
 * broadcasts while the runbattery flag in MyPref is true. It keeps an ongoing notification whose
 * tap opens the app's system details page. onCreate registers the receiver. onStartCommand
 * registers it again when the system restarts the sticky service with a null intent, and onDestroy
 * unregisters it and removes the notification.
 */
package com.talrora.batsaverprp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class ScreenService extends Service 
{
	Context cont;
	BroadcastReceiver mReceiver = null ;
	private static final String RUN_BATTERY="runbattery";
	/**
	 * Fixed id passed to startForeground for the ongoing notification.
	 */
	static final int NOTIFICATION_ID = 0x45;
   private String prefName="MyPref";
	@Override
	public void onCreate(){
		super.onCreate();
		cont=getApplicationContext();
		try{mReceiver=new ScreenDetect();
	    SharedPreferences prefs = cont.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
	    boolean  v =prefs.getBoolean(RUN_BATTERY, false);
	    // Screen on and off broadcasts reach only receivers registered from code, so registration
	    // is done here at runtime.
	    if(v){
	    IntentFilter filter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter1.addAction(Intent.ACTION_SCREEN_OFF);
		 cont.registerReceiver(mReceiver, filter1);
	    }
		}
		catch(Exception e){}
	}
	
	@Override
	public void onDestroy() {
		
		
		// Unregistering throws if the receiver was never registered, for example when runbattery
		// was false at creation. That exception is swallowed so stopForeground and super.onDestroy
		// still run.
		try{cont.unregisterReceiver(mReceiver);}
		catch(Exception e){}
		try{stopForeground(true);}
		catch (Exception e){}
	    super.onDestroy();
	  
	}
	
	@SuppressLint("InlinedApi")
	public Notification createDefaultNotification() {
	    Notification notification = null;
		 // API 17 and below build a bare Notification with icon 0 and no text, and API 14 to 16
		 // also attach an empty-intent PendingIntent via setLatestEventInfo. Newer APIs use
		 // NotificationCompat with text, a large icon and a tap that opens the app details screen.
		 if (android.os.Build.VERSION.SDK_INT <= 17) {
	    try{notification = new Notification(0, null, System.currentTimeMillis());
		    if(android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT <= 16)
		    {
		    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
	        notification.setLatestEventInfo(this, "", "", pendingIntent);
	        
		    }
	        }
		 catch (Exception e){}
		}
		else {
		try{NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentText("Battery Saver eXtreme")
			    .setContentTitle("Battery Saver eXtreme running");
			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
			mBuilder.setLargeIcon(largeIcon);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText("Disable this notification?\nPress here, and uncheck \"Show notifications\" in Battery Saver eXtreme info page");
			mBuilder.setStyle(bigTextStyle);
			Intent i = ApplicationInfoIntent("com.talrora.batsaverprp");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			mBuilder.setContentIntent(pi);
			if (android.os.Build.VERSION.SDK_INT > 16) mBuilder.setPriority(Notification.PRIORITY_MIN);
			notification = mBuilder.build();
		} catch(Exception e){}
		}
		 // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
		 notification.flags |= Notification.FLAG_NO_CLEAR;
	    return notification;
	    
	}
	@Override
	public void onLowMemory()
	{
		 super.onLowMemory();
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		 return super.onUnbind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{ 
			// Runs on every start, so each start posts the foreground notification again.
			try{startForeground(NOTIFICATION_ID, createDefaultNotification());}
			catch(Exception e){}
			cont=getApplicationContext();
			// The restarted instance's onCreate has already registered the receiver. It is
			// unregistered first here so it is not registered twice.
			if(intent==null)
			{   
		try{
    	    SharedPreferences prefs = cont.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
    	    boolean  v =prefs.getBoolean(RUN_BATTERY, false);
	  	    if(v){
    	    	if(mReceiver==null)
    	    mReceiver=new ScreenDetect();
		    IntentFilter filter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter1.addAction(Intent.ACTION_SCREEN_OFF);
			try{cont.unregisterReceiver(mReceiver);}
			catch(Exception e){}
			cont.registerReceiver(mReceiver, filter1);
			    }
			}
			catch(Exception e){}
			}
			// START_STICKY asks the system to recreate the service after killing it, and the
			// recreated service receives a null intent in onStartCommand.
			return START_STICKY;
	}
 
	/**
	 * Builds an intent for the system app details screen of packageName. API 9 and later use
	 * ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI. Older versions target the settings
	 * app's InstalledAppDetails activity, whose extra key is "pkg" on API 8 and the longer name
	 * below that. On any exception an empty Intent is returned.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static Intent ApplicationInfoIntent(String packageName)
	{
		int apiLevel=0;
		Uri uri;
        Intent intent;
        try
        {
	        intent = new Intent();
	        apiLevel = Build.VERSION.SDK_INT;
	        if (apiLevel  >= 9)
	        {
		        // 2.3
	            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	            uri = Uri.fromParts("package", packageName, null);
	            intent.setData(uri);
	        }
	        else 
	        {
	        	// 2.2 or below
		        String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
		        intent.putExtra(appPkgName, packageName);
	        }
        } 
        catch (Exception e)
        {
        	 intent = new Intent();
        }
        return intent;
	}
	
    @Override
    public IBinder onBind(Intent intent)
    { 
        // Binding is not supported, so clients can only start the service.
        return null; 
    }

}
