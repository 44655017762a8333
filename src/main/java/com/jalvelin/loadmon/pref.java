/*
 * A preference screen built from the preferences XML resource, with two entries that open web
 * pages in a browser. Each time it resumes, it looks for su through loadmon and runs a probe
 * command on a separate thread.
 */
package com.jalvelin.loadmon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class pref extends PreferenceActivity {
	
	public static final String DONATEURL = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40appmaker%2eexample&lc=ID&item_name=Mobile%20App&item_number=loadmon&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";

	public static final String HTTP_LOADMON_PHP = "http://appmaker.example/android/loadmon.php";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// findPreference returns null when the key is not in the XML resource, so "faqlink" and
		// "demo" must match the keys defined there.
		findPreference("faqlink").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						  Uri.parse(HTTP_LOADMON_PHP));
						startActivity(i);
				return true;
			}
		});
		
		findPreference("demo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW,
						  Uri.parse(DONATEURL));
						startActivity(i);
				return true;
			}
		});
		
	}

	protected void onResume() {
		super.onResume();
		loadmon.findsu();
		// su may wait for the user's grant, so the probe runs off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				loadmon.doSUcommand("ls");
			}
		}).start();
	}

}
