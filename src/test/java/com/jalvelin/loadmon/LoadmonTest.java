/*
 * Drives the main screen activity loadmon under Robolectric and checks its text views, toasts,
 * menu dialogs, long-click actions and the monitor service it starts or stops, each against
 * preferences set before launch. setUp gives every test the default preferences and a Wi-Fi
 * setting of "0". start() builds the activity through resume and then idles the main looper, so
 * delayed work runs before any view is read. Expected memory and uptime figures come from this
 * machine's own /proc files, so the assertions compare against live values. The static helpers
 * getmemory, getuptime, findsu and doSUcommand are called directly in the last test.
 */
package com.jalvelin.loadmon;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadmonTest {

    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // A phone always holds "0" or "1" here; Robolectric holds nothing.
        Settings.Secure.putString(app.getContentResolver(), "wifi_on", "0");
    }

    /**
     * Returns the controller so a test can drive later lifecycle steps. refresh() runs after
     * setup() so that work the activity posted with a delay of up to 3.5 seconds has run before
     * any view is read.
     */
    private ActivityController<loadmon> start() {
        ActivityController<loadmon> c = Robolectric.buildActivity(loadmon.class).setup();
        refresh();
        return c;
    }

    private void refresh() {
        // Advances Robolectric's paused main looper by 3.5 seconds of virtual time and runs every
        // message due in that window; no real time passes.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(3500));
    }

    private void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // A dialog button click posts its listener call and its dismissal as messages, and idle()
        // runs them so the dialog state and started activities can be checked.
        shadowOf(app.getMainLooper()).idle();
    }

    private String text(loadmon a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the number after the first line that starts with field. For example, "MemTotal:
     * 3918260 kB" splits on runs of spaces into "MemTotal:", "3918260" and "kB", giving "3918260".
     * Returns null if no line matches.
     */
    private String meminfo(String field) throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith(field)) {
                return line.split(" +")[1];
            }
        }
        return null;
    }

    @Test
    public void mainScreenShowsLoadStarsMemoryAndTasks() throws Exception {
        // A tiny limit makes nearly any real load fill all five stars, while a load under it still
        // exercises the partial count below.
        sp.edit().putString("limit", "0.001").commit();
        loadmon a = start().get();

        String one = text(a, R.id.onemin);
        assertTrue(one, one.matches("1 minute load: [0-9.]+ [★☆]{5}"));
        // The fourth space-separated word is the load figure: "1 minute load: 0.42 ★★★★★" gives
        // "0.42".
        float load = Float.parseFloat(one.split(" ")[3]);
        // Counts the filled stars by how much the text shrinks when they are removed, since each ★
        // is one char.
        int filled = one.length() - one.replace("★", "").length();
        // The expected star count is load/limit*5, truncated and capped at five. A load of 0.0004
        // gives 0.4*5 = 2 stars, and any load of 0.001 or more gives 5.
        assertEquals(Math.min(5, (int) (load / 0.001f * 5)), filled);
        assertTrue(text(a, R.id.fivemin).matches("5 minutes load: [0-9.]+"));
        assertTrue(text(a, R.id.fifteenmin).matches("15 minutes load: [0-9.]+"));
        assertTrue(text(a, R.id.memfree).matches("Free: +[0-9]+ KB"));
        // With cleanmem unset, the total line carries a hint to turn on auto cleaning, and its
        // figure must equal MemTotal exactly.
        assertEquals("Total: " + meminfo("MemTotal:") + " KB (enable auto in preferences)", text(a, R.id.memtotal));
        assertEquals("Total tasks:", text(a, R.id.running));
        // With toggle unset, the activity asks by toast for the notification bar.
        assertEquals("Please enable the notification bar in preferences.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starsFollowTheLimitAndMemoryHintFollowsCleanmem() {
        // A limit of 1000 keeps any load under 200 below one star (load/1000*5 < 1), so all five
        // stay empty. Turning cleanmem on drops the hint from the total line.
        sp.edit().putString("limit", "1000").putBoolean("cleanmem", true).commit();
        loadmon a = start().get();
        assertTrue(text(a, R.id.onemin).endsWith(" ☆☆☆☆☆"));
        assertTrue(text(a, R.id.memtotal).matches("Total: [0-9]+ KB"));
    }

    @Test
    public void wifiOnButNotInUseAsksToDisableIt() {
        // Overrides setUp's "0". Toggle on keeps the notification-bar toast away, so the Wi-Fi
        // warning must be the only toast.
        Settings.Secure.putString(app.getContentResolver(), "wifi_on", "1");
        sp.edit().putBoolean("toggle", true).commit();
        start();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wi-Fi is on but not in use: please disable Wi-Fi to save battery.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleOnStartsTheMonitorAndShowsItsTaskSummary() throws Exception {
        sp.edit().putBoolean("toggle", true).commit();
        // Writes the summary file under mode 0, the private mode, and the main screen must show
        // its content verbatim.
        try (FileOutputStream f = app.openFileOutput("procsum.txt", 0)) {
            f.write("Total tasks: 7 (running: 2)".getBytes());
        }
        loadmon a = start().get();
        // Robolectric records startService calls instead of running them, and the first one
        // recorded must be the monitor.
        assertEquals(monitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Total tasks: 7 (running: 2)", text(a, R.id.running));
    }

    @Test
    public void toggleOffDeletesTheMonitorFiles() throws Exception {
        // Creates both monitor files empty. With toggle off, start() must delete them and start no
        // service.
        app.openFileOutput("proclist.txt", 0).close();
        app.openFileOutput("procsum.txt", 0).close();
        start();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(app.getFileStreamPath("proclist.txt").exists());
        assertFalse(app.getFileStreamPath("procsum.txt").exists());
    }

    @Test
    public void aboutShowsVersionAndOpensDonateAndFaq() {
        loadmon a = start().get();
        shadowOf(a).clickMenuItem(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The about message is the app name and version, a blank line, then the about_txt string.
        assertEquals("Load Monitor 1.0\n\n" + a.getString(R.string.about_txt), shadowOf(d).getMessage().toString());

        // Neutral opens the donate page as an ACTION_VIEW intent. Every button dismisses the
        // dialog, so it is shown again before each next click.
        click(d, DialogInterface.BUTTON_NEUTRAL);
        Intent donate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertTrue(donate.getDataString().startsWith("https://www.paypal.com/"));
        d.show();
        click(d, DialogInterface.BUTTON_NEGATIVE);
        // Negative opens the FAQ page.
        assertEquals("http://apps.example/android/loadmon.php", shadowOf(app).getNextStartedActivity().getDataString());
        d.show();
        click(d, DialogInterface.BUTTON_POSITIVE);
        // Positive only closes the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void preferencesStopsMonitorAndRefreshThenReturnRestartsThem() {
        sp.edit().putBoolean("toggle", true).commit();
        ActivityController<loadmon> c = start();
        loadmon a = c.get();
        // Drops the service start recorded during launch, so the checks below see only what the
        // menu and the return cause.
        shadowOf(app).clearStartedServices();
        // Menu item 1 opens the pref activity and stops the monitor.
        shadowOf(a).clickMenuItem(1);
        assertEquals(pref.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(monitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((TextView) a.findViewById(R.id.fivemin)).setText("stopped");
        // A running refresh would overwrite the marker "stopped". Still seeing it after 3.5
        // seconds shows that the refresh has stopped.
        refresh();
        assertEquals("stopped", text(a, R.id.fivemin));

        // Returning from preferences runs onRestart, onStart and onResume. After that the monitor
        // must start again and the refresh must rewrite the five-minute line.
        c.pause().stop().restart().start().resume();
        refresh();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(text(a, R.id.fivemin).startsWith("5 minutes load: "));
    }

    @Test
    public void longClickShowRunningTasksOpensShowProc() {
        loadmon a = start().get();
        a.findViewById(R.id.showproc).performLongClick();
        assertEquals(ShowProc.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longClickRebootAsksThenRunsRebootThroughSu() {
        // This machine has no /system/bin/reboot: the su shell's reboot command finds nothing to run.
        assertFalse(new File("/system/bin/reboot").exists());
        loadmon a = start().get();
        a.findViewById(R.id.reboot).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.will_reboot_immediately_), shadowOf(d).getMessage().toString());
        // Negative only closes the reboot dialog.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());

        // Clears the toasts from launch so the count reflects only the confirm click, which must
        // show no toast.
        ShadowToast.reset();
        d.show();
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void longClickCleanMemoryDropsCachesAndToastsFreeMemory() throws Exception {
        loadmon a = start().get();
        ShadowToast.reset();
        a.findViewById(R.id.cleanmem).performLongClick();
        // su runs off the UI thread: the click returns at once, and the toast follows su's end.
        assertEquals(0, ShadowToast.shownToastCount());
        // Polls up to 600 times at 50 ms each, about 30 seconds of real time. Each pass idles the
        // main looper so the toast posted when su ends gets shown.
        for (int i = 0; i < 600 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(app.getMainLooper()).idle();
        }
        // The message gives the free memory after cleaning, in KB.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Loadmon has cleaned some memory, now [0-9]+ KB free"));
    }

    @Test
    public void memoryUptimeAndSuRules() throws Exception {
        // getmemory fills the static memtotal, which must match MemTotal.
        loadmon.getmemory();
        assertEquals(meminfo("MemTotal:"), loadmon.memtotal);

        String up = loadmon.getuptime();
        // Splitting on a unit letter plus an optional space turns "1d 2h 3m 4s" into 1, 2, 3 and
        // 4, summed as 86400 + 7200 + 180 + 4 = 93784 seconds. split drops the trailing empty
        // piece.
        String[] p = up.split("[dhms] ?");
        long shown = Long.parseLong(p[0]) * 86400 + Long.parseLong(p[1]) * 3600 + Long.parseLong(p[2]) * 60 + Long.parseLong(p[3]);
        // The first field of /proc/uptime is seconds since boot as a decimal, truncated here to
        // whole seconds.
        long real = (long) Double.parseDouble(new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0]);
        // Hours must lie in 0 to 23 and minutes and seconds in 0 to 59, so longer spans roll into
        // days. The two-second tolerance covers truncation and the time between the two reads.
        assertTrue(up, up.matches("[0-9]+d ([0-9]|1[0-9]|2[0-3])h [0-5]?[0-9]m [0-5]?[0-9]s"));
        assertTrue(up + " vs " + real, Math.abs(real - shown) <= 2);

        // The probe that the settings screen sends: its first line is a name in this folder.
        loadmon.findsu();
        String first = loadmon.doSUcommand("ls");
        // The returned name is resolved against the test's working directory, so it exists only if
        // ls ran there and its first output line came back.
        assertTrue(first, new File(first).exists());
    }
}
