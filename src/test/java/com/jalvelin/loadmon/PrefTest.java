/*
 * Opens the pref settings screen and checks three things: each key has the preference type and
 * stored default that the rest of the app reads, every list choice parses as its reader expects,
 * and the FAQ and donate entries open the class's own addresses.
 */
package com.jalvelin.loadmon;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {

    @Test
    public void holdsEveryPreferenceWithTheCodesDefaultsAndOpensLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // Opening the screen starts its su probe on resume, off the UI thread.
        pref screen = Robolectric.buildActivity(pref.class).setup().get();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

        // Reading with the opposite default proves a value was stored: these keys must hold false
        // and the next two true.
        String[] off = {"toggle", "autostart", "vibrate", "t_showtask", "onlyNotifyWhenYellow", "wakelock", "cleanmem"};
        for (String key : off) {
            assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
            assertEquals(key, false, sp.getBoolean(key, true));
        }
        for (String key : new String[] {"t_kerneltask", "onlyscreenon"}) {
            assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
            assertEquals(key, true, sp.getBoolean(key, false));
        }
        assertTrue(screen.findPreference("ringtone") instanceof RingtonePreference);
        // List values are stored as strings: limit "10", interval "10000" and al_delay "0".
        assertEquals("10", sp.getString("limit", null));
        assertEquals("10000", sp.getString("interval", null));
        assertEquals("0", sp.getString("al_delay", null));

        // Every choice is stored as a string that its reader parses.
        for (String key : new String[] {"limit", "interval", "al_delay"}) {
            ListPreference list = (ListPreference) screen.findPreference(key);
            for (CharSequence value : list.getEntryValues()) {
                // setValue stores each entry value. A value that fails to parse throws
                // NumberFormatException and fails the test; limit is parsed as a float, interval
                // as an int and al_delay as a long.
                list.setValue(value.toString());
                String stored = sp.getString(key, null);
                if (key.equals("limit")) Float.parseFloat(stored);
                else if (key.equals("interval")) Integer.parseInt(stored);
                else Long.parseLong(stored);
            }
        }

        Preference faq = screen.findPreference("faqlink");
        // Calls the click listeners directly, and each must start a view of the pref class's
        // constant.
        faq.getOnPreferenceClickListener().onPreferenceClick(faq);
        assertEquals(pref.HTTP_LOADMON_PHP, shadowOf(app).getNextStartedActivity().getDataString());
        Preference demo = screen.findPreference("demo");
        demo.getOnPreferenceClickListener().onPreferenceClick(demo);
        assertEquals(pref.DONATEURL, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
