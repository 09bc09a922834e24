/*
 * Handles one screen-state command, then stops itself. The command is an intent with a
 * "screen_state" extra, and work happens only while the "runbattery" flag in the private "MyPref"
 * store is true. On screen off it stops BatService, schedules an OffAlarm broadcast after a
 * configurable delay, and schedules an Alarm00 broadcast whose interval depends on the time of
 * day. On screen on it starts BatOn, stops BatOff and BatService, and cancels both alarms. Each
 * transition can be added to a size-limited "LOG" string in "MyPref". User settings come from the
 * default preferences, stored as strings.
 */
package com.talrora.batsaverprp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class UpdateService extends Service {
	
	private static boolean rubat; 
	SharedPreferences pref;
	Intent inten;
	private SharedPreferences prefs;
	/**
	 * Name of the private preference file that holds the run flag and the log, separate from the
	 * default preferences that hold user settings.
	 */
	private String prefName = "MyPref";
	private static final String RUN_BATTERY = "runbattery";
	Handler mHandler = new Handler();
	private Context cont;
	Method setMobileDataEnabledMethod = null;
	Object iConnectivityManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cont = getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			Context context = getApplicationContext();
			cont = context;
						
			// Intents without the extra do nothing here and fall through to stopSelf.
			if (intent!=null&&intent.hasExtra("screen_state")){
				
				// "screen_state" is true when the screen was switched off
				boolean screenOff = intent.getBooleanExtra("screen_state", true);
				prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE);
				boolean isRuningBattery = prefs.getBoolean(RUN_BATTERY, false);
				if(isRuningBattery){
				// Settings from list preferences are stored as strings, so the code below parses
				// them into numbers.
				SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences(context);
					
				if (screenOff) {
					try { 
						
						Intent msgIntente = new Intent(cont, BatService.class);
						cont.stopService(msgIntente);
					}
					catch (Exception e)
					{ 
						e.printStackTrace();
					}
					rubat = prefs.getBoolean(RUN_BATTERY, false);	

					if (rubat) {
				
						long delay;
						try
						{
							// A value that does not parse throws NumberFormatException, which the
							// surrounding catch swallows, so no OffAlarm is scheduled and the
							// interval step below still runs.
							delay = Long.parseLong(prefe.getString("listprefwait", "30000")); //30000
							Calendar calendare = Calendar.getInstance();
						    calendare.setTimeInMillis(System.currentTimeMillis());
							Intent intent3 = new Intent(cont, OffAlarm.class);
							// Request code 0 with no flags identifies the same PendingIntent each
							// time, so the cancel-then-set pair replaces any earlier OffAlarm
							// instead of adding a second one.
							PendingIntent pintent3 = PendingIntent.getBroadcast(cont, 0, intent3, 0);
							AlarmManager alarm2 = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
							try
							{
								alarm2.cancel(pintent3);
							}
							catch (Exception e)
							{
							}
							try
							{
								alarm2.set(AlarmManager.RTC_WAKEUP, calendare.getTimeInMillis()+delay,pintent3);
							}
							catch (Exception e)
							{
							}
						}
						catch (Exception e)
						{
						}
					}
				
					double intervNight;
					double intervDay;
					double intervCurr;
					double intervNext;
					Calendar calendar;
					
					// Unlike the delay above, a parse failure here reaches the outermost catch,
					// which returns without calling stopSelf.
					intervNight = Double.parseDouble(prefe.getString("listprefbatsaveintnight", "24"));
					intervDay = Double.parseDouble(prefe.getString("listprefbatsaveintday", "3"));
					calendar = Calendar.getInstance();
					// Hours 0 through 6 and hour 23 count as night; the minutes are ignored.
					if (calendar.get(Calendar.HOUR_OF_DAY)>=0&&calendar.get(Calendar.HOUR_OF_DAY)<=6)
						intervCurr=intervNight;
					else if (calendar.get(Calendar.HOUR_OF_DAY)>=23)
						intervCurr=intervNight;
					else 
						intervCurr=intervDay;
					
					// An interval unit is five minutes, which is 1/12 hour, so this is the hour at
					// which the alarm would fire. Example: at hour 22 with a day value of 36, the
					// result is 22 + 3 = 25, which is at least 23, so the night value is used. At
					// hour 6 with a night value of 24, the result is 6 + 2 = 8, which switches to
					// the day value. The result is not wrapped past 24; the >= 23 test covers it.
					intervNext = calendar.get(Calendar.HOUR_OF_DAY)+((double)1/12)*intervCurr;
					if (intervNext>=0&&intervNext<=6)
						intervCurr=intervNight;
					else if (intervNext>=23)
						intervCurr=intervNight;
					else 
						intervCurr=intervDay;
					
					calendar.setTimeInMillis(System.currentTimeMillis());
					Intent intent3 = new Intent(cont, Alarm00.class);
					PendingIntent pintent3 = PendingIntent.getBroadcast(cont, 0, intent3, 0);
					AlarmManager alarm2 = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					try
					{
						alarm2.cancel(pintent3);
					}
					catch (Exception e)
					{
					}
					try
					{
						// 300000 ms is five minutes per unit. Example: the default day value of 3
						// gives 900000 ms, or 15 minutes, and the default night value of 24 gives
						// 7200000 ms, or 2 hours.
						alarm2.set(AlarmManager.RTC_WAKEUP, (long)(calendar.getTimeInMillis()+300000*intervCurr),pintent3);
					}
					catch (Exception e)
					{
					}
					
					boolean screenlog = false;
					try
					{
						screenlog = prefe.getBoolean("checkBoxscreenlogonoff", true); 
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					if (screenlog == true)
					{
						try
						{
							prefs = getSharedPreferences(prefName, MODE_PRIVATE); 
							String currentDateTimeString = prefs.getString("LOG", "");
							rubat = prefs.getBoolean(RUN_BATTERY, false);	
							if (rubat)
							{
								currentDateTimeString = currentDateTimeString+"|| "+getDateTime()+": Screen OFF\n";
								SharedPreferences.Editor editor = prefs.edit();
								// Once the log passes 2000 characters, the first 1000 are dropped
								// and the text is cut at the next "||" marker, so the log begins
								// at the start of an entry. Example: 2050 characters become 1050,
								// then shrink to the next entry boundary.
								if (currentDateTimeString.length()>2000)
								{
									currentDateTimeString=currentDateTimeString.substring(1000);
									currentDateTimeString=currentDateTimeString.substring(currentDateTimeString.indexOf("||"));
								}
								editor.putString("LOG", currentDateTimeString);
								editor.commit();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					rubat = prefs.getBoolean(RUN_BATTERY, false);	

					if (rubat) {
			
					// Reuses the intent parameter variable for the service intents in this branch.
					intent = new Intent(cont, BatOn.class);
					try
					{
						cont.startService(intent);
					}
					catch (Exception e)
					{
					}
			}
				
				    intent = new Intent(cont, BatOff.class);
					try
					{
						cont.stopService(intent);
					}
					catch (Exception e)
					{
					}
			    	
					// Cancels the delayed OffAlarm set by an earlier screen-off, because the
					// screen is back on before it fired.
					Intent intent3 = new Intent(cont, OffAlarm.class);
					 PendingIntent pintent3 = PendingIntent.getBroadcast(cont, 0, intent3, 0);
					 AlarmManager alarm1 = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					 try //Cancel alarms
					 {
						 alarm1.cancel(pintent3);
					 }
					 catch (Exception e)
					 {
					 }
					 
					
			    	 boolean screenlog = false;
			    	 try
			    	 {
			    		 screenlog = prefe.getBoolean("checkBoxscreenlogonoff", true); 
			    	 }
			    	 catch (Exception e)
			    	 {
			    		 e.printStackTrace();
			    	 }
			    	 if (screenlog == true)
			    	 {
			    		 try
			    		 {
			    			 prefs = cont.getSharedPreferences(prefName, MODE_PRIVATE); 
			    			 String currentDateTimeString = prefs.getString("LOG", "");
			    			 rubat = prefs.getBoolean(RUN_BATTERY, false);	
			    			 if (rubat)
			    			 {
			    				 currentDateTimeString = currentDateTimeString+"|| "+getDateTime()+": Screen ON\n";
			    				 SharedPreferences.Editor editor = prefs.edit();
			    				 if (currentDateTimeString.length()>2000)
			    				 {
			    					 currentDateTimeString=currentDateTimeString.substring(1000);
			    					 currentDateTimeString=currentDateTimeString.substring(currentDateTimeString.indexOf("||"));
			    				 }
			    				 editor.putString("LOG", currentDateTimeString);
			    				 editor.commit();
			    			 }
			    		 }
			    		 catch (Exception e)
			    		 {
			    			 e.printStackTrace();
			    		 }
			    	 }
					
					
					// Cancels the periodic Alarm00 as well, so no interval alarm is left pending
					// while the screen is on.
					intent3 = new Intent(cont, Alarm00.class);
 					pintent3 = PendingIntent.getBroadcast(cont, 0, intent3, 0);
 					AlarmManager alarm3 = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 					try //Cancel alarms
 					{ 						
 						alarm3.cancel(pintent3);
 					}
 					catch (Exception e)
 					{
 					}
					
					intent = new Intent(cont, BatService.class);
					try
					{
						cont.stopService(intent);						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				}
			}
		} catch (Exception e) {
			return START_NOT_STICKY;
		}

		try
		{
			// The service does its work once per command and then ends, which matches the
			// START_NOT_STICKY return value.
			stopSelf();
		}
		catch (Exception e)
		{
		}
		return START_NOT_STICKY;

	}
	
	
	  /**
	   * Returns the current time as Date.toString(), or an empty string if anything throws, for
	   * use in log entries.
	   */
	  private String getDateTime() {
	        String text1 = "";
	        try
	        {
	        	long time= System.currentTimeMillis();
	        	Calendar cal = Calendar.getInstance();
	             cal.setTimeInMillis(time);
	             Date date = cal.getTime();
	             text1 = date.toString();
	        }
	        catch (Exception e)
	        {
	        }
	        return text1;
	  }
	}
