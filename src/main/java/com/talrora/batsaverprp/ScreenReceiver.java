/*
 * Turns mobile data and WiFi off after a configurable delay once the screen goes off, and turns
 * back on whichever of them it switched off when the screen comes on. Each step is written to a
 * rolling text log under the "LOG" key. On screen off, onReceive posts mturnOff on mHandler. On
 * screen on, it cancels that pending post and calls TurnOn, so a short screen-off never reaches
 * TurnOff. The static flags recording what TurnOff disabled are saved to MyPref and reloaded by
 * LoadShared before TurnOn reads them.
 */
package com.talrora.batsaverprp;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class ScreenReceiver extends BroadcastReceiver {

	static Service instance=null;
	private SharedPreferences prefs;
	private static final String RUN_BATTERY="runbattery";
	private static final String HAVETOTURNDATA_ON="havetoturnondata";
	private static final String HAVETOTURNWIFI_ON="havetoturnonwifi";
	/**
	 * These fields are static, so all instances in the process share them. rubat mirrors the
	 * runbattery flag, and the other two record what TurnOff switched off so it can be restored
	 * later.
	 */
	private static boolean rubat,havetoSetNetworkOn,wifiIsDisabled;
	Intent inten;
    Handler mHandler=new Handler();
   
    Method setMobileDataEnabledMethod=null;
    /**
     * Cleared the first time either data switch falls back to the other one. Nothing here sets it
     * back to true, so each receiver instance falls back at most once.
     */
    private boolean justonce=true;
    Object iConnectivityManager=null;
    
   private String prefName="MyPref";
   Context cont;
   
	/**
	 * Returns the current time as Date.toString() text for log lines, or an empty string if that
	 * fails.
	 */
	private String getDateTime() {
		String s="";
		  try{long ms=System.currentTimeMillis();
		  Calendar cal = Calendar.getInstance();
		  cal.setTimeInMillis(ms);
		  Date date = cal.getTime();
		   s=date.toString();}
		  catch(Exception e){}
	      return s;
	}
	/**
	 * Refreshes the three static flags from MyPref, and each defaults to false when its key is
	 * absent.
	 */
	private void LoadShared(){
	   prefs = cont.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
	   rubat=prefs.getBoolean(RUN_BATTERY, false);
	   havetoSetNetworkOn=prefs.getBoolean(HAVETOTURNDATA_ON, false);
	   wifiIsDisabled=prefs.getBoolean(HAVETOTURNWIFI_ON, false);
		
	}
	
	/**
	 * Writes the flags chosen by opt, then commits synchronously.
	 */
	private void SaveShared(int opt){
		 prefs = cont.getSharedPreferences(
					prefName, Activity.MODE_PRIVATE);
		 
		  
			Editor editor = prefs.edit();
			
			// No case ends with break, so each one falls through. Options 0 and 1 write all three
			// keys, 2 writes the data and WiFi flags, 3 writes only the WiFi flag, and any other
			// value writes nothing.
			switch(opt){
			
			case 0:
				editor.putBoolean(RUN_BATTERY, rubat);
				editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);
				editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);
			case 1:
				editor.putBoolean(RUN_BATTERY, rubat);
			case 2:
				editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);
			case 3:
				editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);
				
			default:
			
			}
			
			editor.commit();
		
	}
	 /**
	  * Posted on screen off. After TurnOff runs, it removes any further queued posts of itself
	  * from mHandler.
	  */
	 private Runnable mturnOff=new Runnable(){

         public void run() {
        	  	
     		  TurnOff();
     		  
     		  mHandler.removeCallbacks(mturnOff);
     	 }};

      @Override
      public void onReceive(Context context, Intent intent) {
    	  
       
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    	  
    	  // Appends a timestamped entry to the log. Once the text exceeds 10000 characters, the
    	  // first 5000 are dropped and the rest is cut to start at the next '#', so a partly cut
    	  // entry is discarded. For example, 10040 characters become 5040, which then lose the
    	  // tail of whichever entry straddled the cut.
    	  try{prefs=cont.getSharedPreferences(prefName,
  						Activity.MODE_PRIVATE);
  			String s=prefs.getString("LOG", "");
  			s+="# "+getDateTime()+": Screen OFF\n";
	  			Editor editor = prefs.edit();
	  			if(s.length()>10000){
	  				s=s.substring(5000);
	  				s=s.substring(s.indexOf("#"));
	  			}
	  			editor.putString("LOG", s);
	  		    editor.commit();
	  		   }
	  		  catch(Exception e){e.printStackTrace();}
    	
      
      LoadShared();
      prefs=cont.getSharedPreferences(prefName,
				Activity.MODE_PRIVATE);
	   // LoadShared has just read this same key, so rubat is read again here only to decide
	   // whether to schedule a turn-off.
	   rubat=prefs.getBoolean(RUN_BATTERY, false);
      
	  
      if(rubat){
    	  
    		// The delay in milliseconds comes from the default shared preferences as a string and
    		// defaults to "30000" (30 s). A value that does not parse as an int schedules nothing,
    		// so the radios stay on.
    		try{String waiter=PreferenceManager.getDefaultSharedPreferences(context).getString("listprefwait", "30000");
            int w=Integer.parseInt(waiter);
            
            
                   // Each screen-off posts another copy, and the screen-on branch removes all
                   // pending copies at once.
                   mHandler.postDelayed(mturnOff, w);
            }
    		catch (NumberFormatException nfe) {}

      }
      }
      
      
      else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
    	  
    	  
    	  try{prefs=cont.getSharedPreferences(prefName,
  						Activity.MODE_PRIVATE);
  			String s=prefs.getString("LOG", "");
  			s+="# "+getDateTime()+": Screen ON\n";
	  			Editor editor = prefs.edit();
	  			if(s.length()>10000){
	  				s=s.substring(5000);
	  				s=s.substring(s.indexOf("#"));
	  			}
	  			editor.putString("LOG", s);
	  		    editor.commit();
	  		   }
	  		  catch(Exception e){e.printStackTrace();}
          // This must run before TurnOn so the restore flags match what an earlier TurnOff saved,
          // even if the process has restarted since and the statics were reset.
          LoadShared();
          prefs=cont.getSharedPreferences(prefName,
					Activity.MODE_PRIVATE);
       
	   rubat=prefs.getBoolean(RUN_BATTERY, false);
      if(rubat){
    	  
    	  try{  
      	   
    		// Cancels a turn-off that is still waiting out its delay, so a brief screen-off leaves
    		// the radios untouched.
    		mHandler.removeCallbacks(mturnOff);
    		
  
    	  }catch(Exception e)
      {
    	  e.printStackTrace();
      }
    	  TurnOn();
    	  
      }}
      }
      
   
       /**
        * Keeps the given context for all preference and system-service calls. onReceive uses it
        * instead of the broadcast's context, except when reading the wait preference.
        */
       public ScreenReceiver(Context c)
       {
    	   cont = c;
       
       }
       
         
       
       
       private void TurnOff()
       {
    	   
    	   ConnectivityManager conMgr = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
    	  
    	   // Acts only if mobile data or WiFi is connected or connecting. Otherwise it returns
    	   // without touching the radios or the saved flags.
    	   if ((BatOff.state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED)||
    	    		  (BatOff.state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING)||
    	    		  (BatOff.state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING)||
    	    		  (BatOff.state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED)) {
    	      
    	    
    	    if ((BatOff.state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED)||
    	    		  (BatOff.state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING))
    	    {
    	     // API levels above 9 use the ConnectivityManager path and older ones use the
    	     // telephony path. Either way the flag is set even if the reflective call failed,
    	     // because those methods swallow their failures.
    	     if(android.os.Build.VERSION.SDK_INT > 9)
    	     {
        	     setMobileDataEnabledGingerplus(cont, false);
        	     havetoSetNetworkOn=true;
    	     }
    	     else
    	     {
    	     switchMobileDataEnabledGingerLess(cont, false);
    	     havetoSetNetworkOn=true;
    	     }
    	     try{prefs=cont.getSharedPreferences(prefName,
								Activity.MODE_PRIVATE);
  				String s=prefs.getString("LOG", "");
  				s+="# "+getDateTime()+": Turned OFF Data connection\n\n";
			  			Editor editor = prefs.edit();
			  			if(s.length()>10000){
			  				s=s.substring(5000);
			  				s=s.substring(s.indexOf("#"));
			  			}
			  			editor.putString("LOG", s);
			  		    editor.commit();
			  		   }
			  		  catch(Exception e){e.printStackTrace();}
    	    }
    	    if ((BatOff.state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED)||
    	    		  (BatOff.state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING))
    	    
    	    {
    	     
    	       
    	       WifiManager wifiManager = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
    	       wifiManager.setWifiEnabled(false);
    	       // TurnOn re-enables WiFi only when this flag is set, so WiFi the user had already
    	       // turned off stays off.
    	       wifiIsDisabled=true;
    	       
    	       try{prefs=cont.getSharedPreferences(prefName,
								Activity.MODE_PRIVATE);
  				String s=prefs.getString("LOG", "");
  				s+="# "+getDateTime()+": Turned OFF WiFi\n\n";
			  			Editor editor = prefs.edit();
			  			if(s.length()>10000){
			  				s=s.substring(5000);
			  				s=s.substring(s.indexOf("#"));
			  			}
			  			editor.putString("LOG", s);
			  		    editor.commit();
			  		   }
			  		  catch(Exception e){e.printStackTrace();}
    	    
    	    }
    	    // Persists both restore flags so a later TurnOn, after LoadShared, can act on them.
    	    SaveShared(0);
    	    
    	    }
       }
       
      
       /**
        * Runs when either network is disconnected, and restores WiFi and data where TurnOff
        * switched them off.
        */
       private void TurnOn()
       {
    	   ConnectivityManager conMgr = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
    	   if ((BatOff.state(conMgr, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.DISCONNECTED)||
    	    		  (BatOff.state(conMgr, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.DISCONNECTED)) {
    	   
    	    
    	     if(wifiIsDisabled)
    	     {
    	     
    	       WifiManager wifiManager = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
    	       wifiManager.setWifiEnabled(true);
    	       wifiIsDisabled=false;
    	       try{prefs=cont.getSharedPreferences(prefName,
								Activity.MODE_PRIVATE);
  				String s=prefs.getString("LOG", "");
  				s+="# "+getDateTime()+": Turned ON WiFi\n\n";
			  			Editor editor = prefs.edit();
			  			if(s.length()>10000){
			  				s=s.substring(5000);
			  				s=s.substring(s.indexOf("#"));
			  			}
			  			editor.putString("LOG", s);
			  		    editor.commit();
			  		   }
			  		  catch(Exception e){e.printStackTrace();}
    	    }
    	     if(havetoSetNetworkOn)
    	     {
    	     if(android.os.Build.VERSION.SDK_INT > 9)
    	     {
        	     setMobileDataEnabledGingerplus(cont, true);
        	     havetoSetNetworkOn=false;
     	     }
     	     else
     	     {
     	      switchMobileDataEnabledGingerLess(cont, true);
     	      havetoSetNetworkOn=false;
     	     }
    	     try{prefs=cont.getSharedPreferences(prefName,
								Activity.MODE_PRIVATE);
  				String s=prefs.getString("LOG", "");
  				s+="# "+getDateTime()+": Turned ON Data connection\n\n";
			  			Editor editor = prefs.edit();
			  			if(s.length()>10000){
			  				s=s.substring(5000);
			  				s=s.substring(s.indexOf("#"));
			  			}
			  			editor.putString("LOG", s);
			  		    editor.commit();
			  		   }
			  		  catch(Exception e){e.printStackTrace();}
    	    }
    	    
    	    // Saves the cleared flags, so the next screen-on finds nothing to restore until
    	    // TurnOff runs again.
    	    SaveShared(0);
    	    
    	    }
    	      
       }
       
// This is for ginger plus
       private void setMobileDataEnabledGingerplus(Context context, boolean enabled) {
    	        
    	        try
    	        {
    	        // Reads ConnectivityManager's private mService field to get the service object
    	        // behind it, then calls that object's setMobileDataEnabled(boolean) by reflection.
    	        // Any lookup or access failure is ignored, and the data state stays as it was.
    	        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	        final Class conmanClass = Class.forName(conman.getClass().getName());
    	         final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
    	         iConnectivityManagerField.setAccessible(true);
    	         iConnectivityManager = iConnectivityManagerField.get(conman);
    	         
    	         final Class iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName());
    	         setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
    	        setMobileDataEnabledMethod.setAccessible(true);
    	        setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
    	        }
    	        
    	        catch (SecurityException e) {}
    	        catch (IllegalArgumentException e) {}
    	        catch (ClassNotFoundException e) {}
    	        catch (NoSuchFieldException e) {}
    	        catch (IllegalAccessException e) {}
    	        catch (NoSuchMethodException e) {}
    	        catch(InvocationTargetException e)
    	        {
    	        	// Fall back to the other method once; the flag is cleared first so the two fallbacks cannot recurse
    	        	if(justonce){
    	        		justonce=false;
    	                switchMobileDataEnabledGingerLess(context, enabled);	        	}
    	        }
    	        
    	        }
       
       
      
// This is for below ginger plus
       
       private void switchMobileDataEnabledGingerLess(Context cont, boolean flag)
           {
          // Gets the ITelephony stub through TelephonyManager's getITelephony method, then calls
          // disableDataConnectivity or enableDataConnectivity on it, chosen by flag.
          TelephonyManager telephonyManager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
               Class telephonyManagerClass = null;
               try
               {
                   telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
               } catch (ClassNotFoundException e1){}
               try
                 {
                   final Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
           getITelephonyMethod.setAccessible(true);
           final Object telephonyStub = getITelephonyMethod.invoke(telephonyManager);
           final Class telephonyStubClass = Class.forName(telephonyStub.getClass().getName());
           final Method dataConnSwitchmethod;
           if (!flag) dataConnSwitchmethod = telephonyStubClass.getDeclaredMethod("disableDataConnectivity");
           else dataConnSwitchmethod = telephonyStubClass.getDeclaredMethod("enableDataConnectivity");
           dataConnSwitchmethod.setAccessible(true);
           
           dataConnSwitchmethod.invoke(telephonyStub);
                 }
               catch (SecurityException e) {}
               catch (IllegalArgumentException e) {}
               catch (ClassNotFoundException e) {}
               catch (NoSuchMethodException e) {}
               catch (IllegalAccessException e) {}
               catch(InvocationTargetException e)
               {
            	   // Falls back to the ConnectivityManager path only when the target method itself
            	   // threw. Lookup or access failures above end the attempt without a fallback.
            	   if(justonce){
            		   justonce=false;   
             setMobileDataEnabledGingerplus(cont, flag);   }
               }
                   
           }
  
}
