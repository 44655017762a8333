/*
 * Shows a self-refreshing status screen with load averages, uptime, battery, memory and two text
 * files kept in app storage. A nested receiver updates the battery fields while the activity is
 * resumed. run() reads those fields and reposts itself every 3 seconds between onStart and onStop.
 * While the battery is discharging, the receiver reloads the saved "lastPlug" time so that run()
 * can show how long the device has been unplugged.
 */
package com.jalvelin.loadmon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShowProc extends Activity implements Runnable{
	protected int              batteryLevel;
	protected String           battStatus = "";
	protected String           battPlug   = "";
	private Handler          		h;
	/**
	 * Millisecond timestamp from the "lastPlug" preference; 0 means none is stored, which hides
	 * the elapsed-time text.
	 */
	private long lastPlugged;

	private BroadcastReceiver mBatteryInfoReceiver = new  BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level       = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale       = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int status      = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int plugged     = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				// Level 45 on scale 50 gives 90; integer division truncates.
				batteryLevel    = (level * 100 / scale);
				// Plug types not listed keep the previous battPlug text.
				switch(plugged) {
				case 0: 
					battPlug = "";                         
					break;
				case BatteryManager.BATTERY_PLUGGED_AC: 
					battPlug = "AC"; 
					break;
				case BatteryManager.BATTERY_PLUGGED_USB: 
					battPlug = "USB"; 
					break;
				}
				switch(status)  {
				// A status with no case below, including the 0 used when the extra is absent,
				// shows as "Unknown".
				default:
					battStatus = "Unknown";
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
					battStatus = "Charging";
					break;                
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					battStatus = "Discharging";
					getLastPlug();					
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					battStatus = "Charged";
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					battStatus = "Not Charging";
					break;
				}
			}
		};
	}; 

	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		// Made here so that onStart can post to it; run() then executes on the main thread and can
		// touch views.
		h            	= new Handler();
		setContentView(R.layout.showproc);
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		AdView mAdView = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder()
		.build();
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first refresh comes half a second after start, and run() schedules every later one.
		h.postDelayed(this, 500); //calls run() in half a second
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBatteryInfoReceiver);               
		super.onPause();
	}


	@Override
	protected void onResume() {
		// The battery-changed broadcast is sticky, so the current state arrives right after
		// registering.
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the self-reposting loop so that run() no longer fires while the activity is
		// hidden.
		h.removeCallbacks(this);    
	}


	public void run() {
		final String[] sl=loadmon.getload();
		final TextView tloadavg = (TextView) findViewById(R.id.p_loadavg);
		tloadavg.setText(
				Html.fromHtml(getString(R.string.load_average_)+" <b>" + sl[0] + 
						"</b>, "+sl[1]+", "+sl[2])
				);
		((TextView) findViewById(R.id.p_uptime)).setText(getString(R.string.uptime_)+" "+loadmon.getuptime());
		
		long Hours, Seconds, Minutes;
		String lastPlugs = battStatus;
		// Shows elapsed time only when a plug time is stored and the battery is discharging;
		// otherwise the status text is shown.
		if ((lastPlugged != 0) && battStatus.equals("Discharging")) {
			long diff= (System.currentTimeMillis() - lastPlugged) / 1000;
			// For example, a diff of 3725 s gives 1h 2m 5s.
			Hours = diff / 3600; 
			Minutes = (diff % 3600) / 60; 
			Seconds = diff % 60; 
			lastPlugs=String.format("for %dh %dm %ds", Hours, Minutes, Seconds);
		}

		
		((TextView) findViewById(R.id.p_batt)).setText(getString(R.string.battery_level_)+" "+batteryLevel+"% "+lastPlugs+" "+battPlug);
		// If a file is missing, the process list shows a hint to enable the feature in
		// preferences; other read errors leave the views unchanged.
		try{
			// Fixed buffers cap what is shown at 5120 bytes of the list and 64 of the summary;
			// trim strips the unused zero bytes.
			final byte[] buffer = new byte[5120];
			final byte[] buff2  = new byte[64];
			FileInputStream fi = openFileInput("proclist.txt");
			fi.read(buffer);
			fi.close();
			final TextView tproclist = (TextView) findViewById(R.id.p_proclist);
			tproclist.setText(Html.fromHtml
					(new String(buffer).trim()
							)
							);
			fi = openFileInput("procsum.txt");
			fi.read(buff2);
			fi.close();
			final TextView ttottask = (TextView) findViewById(R.id.p_tottask);
			ttottask.setText(new String(buff2).trim());
		} catch (FileNotFoundException e) {
			((TextView) findViewById(R.id.p_proclist)).setText(R.string.enable_in_preferences);
		} catch (IOException e) {

		}
		// Refreshes the loadmon memory fields that the next line reads.
		loadmon.getmemory();
		((TextView) findViewById(R.id.p_memory)).setText("Free Memory: "+loadmon.memfree+" KB / "+loadmon.memtotal+" KB");
		h.postDelayed(this, 3000); //calls run() again in 3 seconds
	}
	
	private void getLastPlug() {
		lastPlugged = PreferenceManager.getDefaultSharedPreferences(this).getLong("lastPlug", 0);
	}
}
