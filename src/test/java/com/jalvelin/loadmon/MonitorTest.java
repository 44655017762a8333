/*
 * Runs the monitor service under Robolectric and checks what it posts: the status notification
 * under id 100, its icon band, the sound and vibration on high load, and its removal on screen or
 * call events. Each test sets preferences first. create() builds the service, and tick() advances
 * the paused main looper by one second, matching the interval set in setUp. Some tests rely on
 * real effects on this machine: busy threads raise the load average, and synced file writes give
 * the task scan kernel work to list. The files the scan writes, proclist.txt and procsum.txt, are
 * read back after destroy.
 */
package com.jalvelin.loadmon;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putString("interval", "1000").commit();
    }

    private ServiceController<monitor> create() {
        // create() runs only onCreate; no onStartCommand is sent.
        ServiceController<monitor> c = Robolectric.buildService(monitor.class).create();
        tick();
        return c;
    }

    private void tick() {
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private Notification shown() {
        // Returns the notification posted under id 100, or null when none is posted or it was
        // cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    private float shownLoad() {
        // The title reads like "Load is 0.42", and the part after the prefix parses to 0.42.
        return Float.parseFloat(shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString().substring("Load is ".length()));
    }

    private void screen(String action) {
        // Robolectric delivers broadcasts on the main looper, so idle() runs the receivers before
        // the caller checks.
        app.sendBroadcast(new Intent(action));
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void notificationShowsLoadAndMemoryAndOpensMainScreen() {
        sp.edit().putString("limit", "1000").commit();
        ServiceController<monitor> c = create();
        Notification n = shown();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().matches("Load is [0-9.]+"));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Free Memory: [0-9]+ KB / [0-9]+ KB"));
        // Tapping the notification opens the loadmon main screen.
        assertEquals(loadmon.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        c.destroy();
        // Destroying the service cancels the notification.
        assertNull(shown());
    }

    @Test
    public void iconFollowsTheLoadAgainstTheLimit() {
        float load = Float.parseFloat(loadmon.getload()[0]);
        // Limits that put this load in each band: under 40 %, 80 %, 100 % of it, then over it.
        for (float pct : new float[] {20, 60, 90}) {
            // Picks a limit at which the current load is pct percent of it: a load of 2.0 and pct
            // 60 give 2.0*100/60 = 3.33. The 0.01 floor keeps a zero load from giving a zero
            // limit.
            String limit = String.valueOf(Math.max(load, 0.01f) * 100 / pct);
            sp.edit().putString("limit", limit).commit();
            ServiceController<monitor> c = create();
            float shown = shownLoad();
            float shownPct = shown / Float.parseFloat(limit) * 100;
            // The expected icon is worked out from the load the notification shows, because the
            // live load can move between reads. A shown load of 1 or less is always s1; otherwise
            // under 40 % gives s2, under 80 % s3, under 100 % s4, and anything else s5. A load of
            // 2.0 at 60 % gives s3.
            int icon = shown <= 1 ? R.drawable.s1 : shownPct < 40 ? R.drawable.s2 : shownPct < 80 ? R.drawable.s3 : shownPct < 100 ? R.drawable.s4 : R.drawable.s5;
            assertEquals(limit + " " + shown, icon, shown().icon);
            c.destroy();
        }
    }

    @Test
    public void highLoadAlertsOncePerDelayAndScreenOnSilencesItUntilNormal() throws Exception {
        float load = Float.parseFloat(loadmon.getload()[0]);
        // Sets the limit half a point above the present load, so the idle machine starts under it.
        // An al_delay of 600000 keeps a second alert from sounding within the test.
        float limit = load + 0.5f;
        sp.edit().putString("limit", String.valueOf(limit)).putString("al_delay", "600000").putBoolean("vibrate", true)
                .putString("ringtone", "content://settings/system/notification_sound").commit();
        create();
        assertNotNull(shown());

        // Busy threads raise this machine's real load over the limit.
        Thread[] busy = new Thread[16];
        // A one-element array lets the lambdas read a flag that the finally block can change.
        boolean[] stop = {false};
        for (int i = 0; i < busy.length; i++) {
            busy[i] = new Thread(() -> { while (!stop[0]) { Math.sqrt(Math.random()); } });
            busy[i].start();
        }
        try {
            long end = System.currentTimeMillis() + 30000;
            // Waits up to 30 seconds of real time for the one-minute load to pass the limit by
            // 0.2, so a small dip before the tick still leaves it over.
            while (Float.parseFloat(loadmon.getload()[0]) < limit + 0.2f && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            tick();
            Notification n = shown();
            assertEquals(R.drawable.s5, n.icon);
            assertEquals(Uri.parse("content://settings/system/notification_sound"), n.sound);
            // The vibrate pattern alternates off and on times in ms: wait 0, buzz 50, pause 500,
            // buzz 50.
            assertArrayEquals(new long[] {0, 50, 500, 50}, n.vibrate);
            // The next pass is still over the limit but within al_delay, so the icon stays s5 and
            // no sound plays.
            tick();
            assertEquals(R.drawable.s5, shown().icon);
            assertNull(shown().sound);

            // Turning the screen on while the load is over the limit removes the notification on
            // the next pass.
            screen(Intent.ACTION_SCREEN_ON);
            tick();
            assertNull(shown());
        } finally {
            // Ends the busy threads even when an assertion fails, so they don't load the tests
            // that follow.
            stop[0] = true;
        }
    }

    @Test
    public void screenOffAndCallsSilenceItAndItReturnsWhenTheLoadIsNormal() {
        sp.edit().putString("limit", "1000").commit();
        create();
        // With a normal load, screen off hides the notification and screen on brings it back on
        // the next tick.
        screen(Intent.ACTION_SCREEN_OFF);
        tick();
        assertNull(shown());
        screen(Intent.ACTION_SCREEN_ON);
        tick();
        assertNotNull(shown());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call hides it as well, and an idle call state restores it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tick();
        assertNull(shown());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        tick();
        assertNotNull(shown());
    }

    @Test
    public void onlyNotifyWhenYellowHidesItUnderFortyPercent() {
        // A limit of 1000 keeps the load far under 40 %, where this option leaves no notification
        // shown.
        sp.edit().putString("limit", "1000").putBoolean("onlyNotifyWhenYellow", true).commit();
        create();
        assertNull(shown());
    }

    @Test
    public void wakeLockIsHeldWhileRunningAndPlugTimeIsSaved() {
        sp.edit().putString("limit", "1000").putBoolean("wakelock", true).commit();
        ServiceController<monitor> c = create();
        // With the wakelock option on, the wake lock is held from create() until destroy.
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());

        long before = System.currentTimeMillis();
        // A battery broadcast with USB plugged must store the current time in lastPlug. The
        // earlier reading in before bounds that time from below.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(sp.getLong("lastPlug", 0) >= before);

        c.destroy();
        assertFalse(wl.isHeld());
    }

    private String scan(boolean kernel) throws Exception {
        sp.edit().putString("limit", "1000").putBoolean("t_showtask", true).putBoolean("t_kerneltask", kernel).commit();
        ServiceController<monitor> c = create();
        // Synced writes keep the kernel's own tasks busy until the next scan.
        File junk = File.createTempFile("scan", null);
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            try (FileOutputStream f = new FileOutputStream(junk)) {
                // Each pass writes 1 << 20 = 1,048,576 bytes and syncs them to disk, repeated for
                // 2.5 seconds of real time.
                f.write(new byte[1 << 20]);
                f.getFD().sync();
            }
        }
        junk.delete();
        // One tick runs a scan, and destroy stops the service before its list file is read.
        tick();
        c.destroy();
        return new String(Files.readAllBytes(app.getFileStreamPath("proclist.txt").toPath()));
    }

    @Test
    public void taskScanListsRecentTasksAndCountsThem() throws Exception {
        String list = scan(true);
        // The list is HTML: an age such as "just now", "5 sec ago" or "2 min ago", a bold name,
        // then <br>. The JVM running the tests must appear as java.
        assertTrue(list, list.matches("(just now|[0-9]+ sec ago|[0-9]+ min ago) <b>.*<br>"));
        assertTrue(list, list.contains("java</b>"));
        // A bold name starting with a parenthesis must appear when kernel tasks are on, and never
        // when they are off.
        assertTrue(list, list.contains("<b>("));
        String sum = new String(Files.readAllBytes(app.getFileStreamPath("procsum.txt").toPath()));
        assertTrue(sum, sum.matches("Total tasks: [0-9]+ \\(running: [0-9]+\\)"));
        // Counts the numeric /proc entries, one per process.
        int tasks = new File("/proc").list((d, n) -> Character.isDigit(n.charAt(0))).length;
        // Takes the total from "Total tasks: 7 (running: 2)", where index 2 of the space split is
        // "7". The tolerance of 20 allows for processes that come and go between the scan and this
        // count.
        assertTrue(sum, Math.abs(Integer.parseInt(sum.split(" ")[2]) - tasks) < 20);
    }

    @Test
    public void kernelTasksAreListedOnlyWhenAsked() throws Exception {
        String list = scan(false);
        assertTrue(list, list.contains("java</b>"));
        assertFalse(list, list.contains("<b>("));
    }

    @Test
    public void screenOffCleansMemoryAfterThirtySecondsUnlessTheScreenComesOn() {
        sp.edit().putString("limit", "1000").putBoolean("cleanmem", true).commit();
        create();
        screen(Intent.ACTION_SCREEN_OFF);
        // Twenty seconds with the screen off, then screen on, must cancel the pending clean, so
        // cleanmemctr stays 0 even after 20 more seconds.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(20));
        screen(Intent.ACTION_SCREEN_ON);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, sp.getInt("cleanmemctr", 0));

        screen(Intent.ACTION_SCREEN_OFF);
        // A full 31 seconds with the screen off lets the clean run once.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, sp.getInt("cleanmemctr", 0));
    }

    @Test
    public void bootStartsTheMonitorOnlyWithToggleAndAutostart() {
        // Tries toggle only, autostart only, then both, and only both may start the monitor.
        // getNextStartedService removes what it returns, so each pass sees only its own start.
        for (boolean[] keys : new boolean[][] {{true, false}, {false, true}, {true, true}}) {
            sp.edit().putBoolean("toggle", keys[0]).putBoolean("autostart", keys[1]).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(app.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(Arrays.toString(keys), keys[0] && keys[1], started != null && started.getComponent().getClassName().equals(monitor.class.getName()));
        }
    }
}
