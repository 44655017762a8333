/*
 * Starts the monitor service only when both the "autostart" and "toggle" default preferences are
 * true; a missing key reads as false, so nothing starts until both are saved.
 */
package com.jalvelin.loadmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class Abisboot extends BroadcastReceiver {
	private Intent monsvc;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean autostart = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("autostart", false);
		boolean toggle = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("toggle", false);

		if (toggle && autostart) {
			monsvc = new Intent(context, monitor.class);
			context.startService(monsvc);
		}
	}
}
