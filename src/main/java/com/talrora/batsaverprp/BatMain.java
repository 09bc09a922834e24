/*
 * Hosts two tabs that embed the Battery and Settings activities, plus a four-item options menu.
 * The menu shares a download link, opens the app's store page, lists the publisher's other apps,
 * or shows and clears the action history. The history is the LOG string in the MyPref preferences
 * that BatOff appends to. Store links try the market scheme first and fall back to a web page.
 * Menu failures are caught and ignored, so they do not crash the activity.
 */
package com.talrora.batsaverprp;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

public class BatMain extends TabActivity{
	private SharedPreferences prefs;
    private String prefName = "MyPref";


	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		    setContentView(R.layout.booster_main);

		    TabHost tabHost = getTabHost();

		    // Tab for Battery Saver
		    TabHost.TabSpec batspec = tabHost.newTabSpec("Battery Saver");
		    // setting Title for the Tab
		    batspec.setIndicator("Battery Saver", null);
		    	// Each tab runs its activity inside the TabHost through setContent(Intent).
		    	Intent batIntent = new Intent(this, Battery.class);

		    batspec.setContent(batIntent);

		    

		    // Tab for Settings
		    TabHost.TabSpec settingspec= tabHost.newTabSpec("Settings");
		    settingspec.setIndicator("Settings",null);
		    Intent settingIntent = new Intent(this,Settings.class);
		    settingspec.setContent(settingIntent);
	
		    // Adding all TabSpec to TabHost
		    tabHost.addTab(batspec); 
		    // Tabs appear in the order they are added, so Battery Saver takes index 0 and is shown
		    // first.
		    tabHost.addTab(settingspec); 
		
	}
	
// menu part
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Call super first
		super.onCreateOptionsMenu(menu);

		CreateMenuMain(menu);

		return true;
		
	}

	// Menu item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return MenuChoiceMain(item);
	}
	
	// MY Menu
    private void CreateMenuMain(Menu menu) {
    	// Item ids 0 to 3 must match the cases in MenuChoiceMain; the fourth argument sets the
    	// display order.
    	menu.add(0, 0, 0, "Share App").setIcon(R.drawable.share);
    	menu.add(0, 1, 1, R.string.ratefive).setIcon(R.drawable.rate);
    	 menu.add(0, 2, 2, "More").setIcon(R.drawable.more);
		 
    	 menu.add(0, 3, 3, "History").setIcon(R.drawable.log);
     }
    
    	
   
    
    /**
     * Returns true for ids 0 to 3 even when the action failed, and false for any other id so the
     * framework can handle it.
     */
    private boolean MenuChoiceMain(MenuItem item) {

        switch (item.getItemId()) {

        case 0:
        	try{
        		
        		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        		sharingIntent.setType("text/plain");
        		String shareBody = "Link to download Battery Saver eXtreme https://market.android.com/details?id=com.talrora.batsaverprp";
        	
        		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
        		        "Download Battery Saver eXtreme. Save energy, Save nature");
        		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        		// The chooser lets the user pick the receiving app; any exception here is caught
        		// and ignored.
        		startActivity(Intent.createChooser(sharingIntent, "Share via"));

        	}
        	catch(Exception e){
        		
        	}
        	  
            return true;
    	
        

    	
        case 1:
        	try{
        		   // The market scheme needs an app that handles it; without one startActivity
        		   // throws, and the web address below is tried instead.
        		   Intent ratein = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talrora.batsaverprp"));
        	       startActivity(ratein);
              
        	}
        	catch(Exception e){
        		try{
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrora.batsaverprp"));
        		startActivity(browserIntent); 
        		}
           	catch(Exception e1){
        			
        		}
        	}

            return true;
            
  
        	
        case 2 :
        	try{
        		   Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:\"ExampleDeveloper\""));
        	       startActivity(goToMarket);
              
        	}
        	catch(Exception e){
        		try{
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
        		startActivity(browserIntent); 
        		}
           	catch(Exception e1){
        			
        		}
        	}
        	
        	return true;
        	
        case 3:
        	try{
        		  // Preferences are read fresh on each opening, so the dialog shows the latest LOG
        		  // written by the service.
        		  prefs =BatMain.this.getSharedPreferences(prefName, MODE_PRIVATE);
        		  String s  = prefs.getString("LOG", "");
        		  // The leading blank lines pad the message; an empty log shows only this padding.
        		  s = "\n\n" + s;
        		  new AlertDialog.Builder(BatMain.this).setIcon(R.drawable.log)
  				.setTitle("History")
  				.setMessage( s)
  				.setPositiveButton("Ok", null).setNegativeButton("Clear History", new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int which) { 
  						prefs =BatMain.this.getSharedPreferences(prefName, MODE_PRIVATE);
  						SharedPreferences.Editor editor = prefs.edit();
  						// Clearing stores an empty string instead of removing the key, and BatOff
  						// appends new entries to it.
  						editor.putString("LOG", ""); // Storing string
  						editor.commit(); // commit changes
  					}
  				
  				}).show();

        	}
        	 catch(Exception e){
         		
        		
         	}
        return true;
        	
        }
        return false;
    }
   
    

}
