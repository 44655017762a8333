/*
 * Checks the text lines of the ShowProc screen: load average, uptime, battery, free memory, and
 * the task list and summary read from the monitor's private files. setUp launches a fresh screen.
 * battery() sends an ACTION_BATTERY_CHANGED broadcast and idles 3.5 seconds of virtual time, so
 * the screen has handled it and refreshed before the battery line is read.
 */
package com.jalvelin.loadmon;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowProcTest {

    private Application app;
    private ShowProc screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(ShowProc.class).setup().get();
    }

    private String battery(int level, int scale, int status, int plugged) {
        // Level and scale are sent separately, and the line shows level/scale as a percentage: 45
        // of 50 gives 90%.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(3500));
        return text(R.id.p_batt);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLoadUptimeBatteryTasksAndMemory() throws Exception {
        try (FileOutputStream f = app.openFileOutput("proclist.txt", 0)) {
            f.write("just now <b>Zygote</b>  12% <br>".getBytes());
        }
        try (FileOutputStream f = app.openFileOutput("procsum.txt", 0)) {
            f.write("Total tasks: 7 (running: 2)".getBytes());
        }
        assertEquals("Battery level: 90% Charging AC", battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(text(R.id.p_loadavg).matches("Load average: [0-9.]+, [0-9.]+, [0-9.]+"));
        assertTrue(text(R.id.p_uptime).matches("Uptime: [0-9]+d [0-9]+h [0-9]+m [0-9]+s"));
        // The list text is read as HTML: the tags drop out, the doubled space collapses to one,
        // and trim removes what the trailing <br> leaves.
        assertEquals("just now Zygote 12%", text(R.id.p_proclist).trim());
        assertEquals("Total tasks: 7 (running: 2)", text(R.id.p_tottask));
        assertTrue(text(R.id.p_memory).matches("Free Memory: [0-9]+ KB / [0-9]+ KB"));
    }

    @Test
    public void batteryStatusWordsAndTimeSinceUnplugged() {
        assertEquals("Battery level: 100% Charged USB", battery(100, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB));
        // When unplugged, the plug word is empty, which leaves a trailing space.
        assertEquals("Battery level: 50% Not Charging ", battery(50, 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0));
        assertEquals("Battery level: 50% Unknown ", battery(50, 100, BatteryManager.BATTERY_STATUS_UNKNOWN, 0));
        assertEquals("Battery level: 50% Discharging ", battery(50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));

        // Unplugging 3,725,000 ms ago means 3725 s, or 1h 2m 5s. The time since unplugging then
        // replaces the status word, and "6" allows for a second passing before the read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastPlug", System.currentTimeMillis() - 3725000).commit();
        String line = battery(40, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertTrue(line, line.matches("Battery level: 40% for 1h 2m [56]s "));
    }

    @Test
    public void withoutTaskListAsksToEnableIt() {
        // No proclist.txt was written, so the list asks for the option to be enabled.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(app.getString(R.string.enable_in_preferences), text(R.id.p_proclist));
    }
}
