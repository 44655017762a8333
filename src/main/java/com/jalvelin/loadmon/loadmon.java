/*
 * Shows the device's system load and memory by reading /proc files, and offers long-click actions
 * that run root commands through su. onStart posts the activity itself as a Runnable after 500 ms.
 * Each run() then refreshes the load averages, the task summary from procsum.txt and the memory
 * figures, and posts itself again 3000 ms later. onStop and opening preferences remove that
 * callback, which stops the loop. The monitor service starts only while the "toggle" preference is
 * on. findsu and doSUcommand share the static su_path, so a root command runs only after a lookup
 * has found su.
 */
package com.jalvelin.loadmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class loadmon extends Activity implements Runnable {

    /**
     * Created in onCreate on the main thread, so run() always executes on the UI thread; onStart
     * depends on onCreate having set it.
     */
    private Handler h;
    private Intent intentpref;
    /**
     * Started in onStart while monitoring is enabled, and stopped before the preferences screen
     * opens.
     */
    private Intent monsvc;
    private static final int MENU_ABOUT = 0;
    private static final int MENU_PREF = 1;
    private static final int DIALOG_REBOOT = 100;
    private static final int DIALOG_ABOUT = 101;
    /**
     * Kilobyte counts kept as text, written by getmemory and read by the UI; both stay null until
     * /proc/meminfo has been parsed.
     */
    protected static String memfree;
    protected static String memtotal;
    protected Intent procintent;
    /**
     * Becomes true after the first run() has attached the long-click listeners, so later refreshes
     * do not attach them again.
     */
    private boolean showprocclickset;
    /**
     * Static, so every instance and the worker threads see the same lookup result.
     */
    private static File su_path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        h = new Handler();

        monsvc = new Intent(this, monitor.class);

        setContentView(R.layout.main);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so until the user enables monitoring every launch shows the prompt
        // below.
        boolean prtog = sp.getBoolean("toggle", false);

        if(!prtog){
            Toast.makeText(this, R.string.please_enable_notif, Toast.LENGTH_LONG).show();
        }

        final String wifion = Settings.Secure.getString(getContentResolver(), Settings.Secure.WIFI_ON);
        // True only when the active network is connected or connecting over Wi-Fi.
        boolean wificonnected = false;
        ConnectivityManager c = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(c != null){
            NetworkInfo an = c.getActiveNetworkInfo();
            if(an != null)
                if(an.isConnectedOrConnecting()){
                    if(an.getType() == ConnectivityManager.TYPE_WIFI)
                        wificonnected = true;
                }
        }

        // Warns only when the Wi-Fi radio setting reads "1" but no Wi-Fi connection is active.
        if (wifion.equals("1") && wificonnected == false){
            Toast.makeText(this, R.string.please_disable_wi_fi, Toast.LENGTH_LONG).show();
        }

        // The ads SDK is initialised before the banner in R.id.ad requests an ad.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = (AdView) findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // First refresh after half a second; from then on run() posts itself again every three
        // seconds.
        h.postDelayed(this, 500);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean prtog = sp.getBoolean("toggle", false);

        if(prtog)
            startService(monsvc);
        else{
            // With monitoring off, the stored process files are removed, so run() shows the
            // R.string.total_tasks_ placeholder rather than stale counts.
            deleteFile("proclist.txt");
            deleteFile("procsum.txt");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, MENU_PREF, 0, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean res = false;
        switch(item.getItemId())
        {
            case MENU_ABOUT:
                showDialog(DIALOG_ABOUT);
                res = true;
                break;
            case MENU_PREF:
                // Stops the service and the refresh loop before leaving; onStart starts both again
                // on return, so changed preferences take effect then.
                stopService(monsvc);
                h.removeCallbacks(this);
                // The Intent is built once and reused on later selections.
                if (intentpref == null){
                    intentpref = new Intent(this, pref.class);
                }
                startActivity(intentpref);
                res = true;
                break;
        }
        return res;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        AlertDialog.Builder ab = null;

        if(id == DIALOG_ABOUT){

            String name;
            String version = "";
            name = "Load Monitor";

            // If the package lookup fails, version stays empty and the dialog shows only the name.
            try {
                PackageInfo pi = getPackageManager().getPackageInfo("com.jalvelin.loadmon", 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ab = new AlertDialog.Builder(this).setMessage(name+" "+version+"\n\n"+getString(R.string.about_txt)).setTitle(R.string.about);
            ab.setNeutralButton(R.string.donate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donate%40apps%2eexample&lc=ID&item_name=Sample%20Mobile%20App&item_number=loadmon&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted"));
                    startActivity(i);
                }
            });
            ab.setNegativeButton(R.string.faq, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/android/loadmon.php"));
                    startActivity(i);
                }
            });
            ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });

        }

        // Only DIALOG_ABOUT and DIALOG_REBOOT build a dialog here.
        if(id == DIALOG_REBOOT){
            ab = new AlertDialog.Builder(this).setMessage(R.string.will_reboot_immediately_).setTitle(R.string.confirm);
            ab.setPositiveButton(R.string.yes, new Dialogrebootclick());
            ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
        }

        return ab.create();
    }

    /**
     * Reads /proc/meminfo line by line. A line such as "MemTotal:     1843200 kB" splits on runs
     * of spaces into "MemTotal:", "1843200" and "kB", so index 1 is the kilobyte count. When a
     * read fails, the error is printed and the previous values remain.
     */
    protected static void getmemory(){

        try {
            FileInputStream f = new FileInputStream("/proc/meminfo");
            DataInputStream di = new DataInputStream(f);
            String s = null;

            while ((s = di.readLine()) != null){

                if(s.contains("MemTotal:"))
                    memtotal = s.split(" +")[1];
                else if(s.contains("MemFree:"))
                    memfree = s.split(" +")[1];

            }

            di.close();
            f.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles "yes" in the reboot confirmation: it looks up su, shows a toast if none is found,
     * then sends the reboot command from a worker thread, because su may block while waiting.
     */
    private final class Dialogrebootclick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {

            loadmon.findsu();
            if (su_path == null) {
                Toast.makeText(loadmon.this, "Can not find SU binary, make sure your phone is rooted", Toast.LENGTH_SHORT).show();
            }

            new Thread(new Runnable() {
                public void run() {
                    loadmon.doSUcommand("/system/bin/reboot now");
                }
            }).start();

        }
    }

    /**
     * Looks for the su binary in the usual locations; su_path stays null when none exists.
     */

    static void findsu() {

        File su;

        // Paths are checked in order; the first one that exists is kept and the rest are not
        // checked.
        su = new File("/usr/bin/su");
        if(!su.exists()){
            su = new File("/usr/sbin/su");
            if(!su.exists()){
                su = new File("/usr/bin/su");
                if (!su.exists()) {
                    su = new File("/bin/su");
                    if (!su.exists()) {
                        su = new File("/sbin/su");
                        if (!su.exists()) {
                            su = new File("/system/sbin/su");
                            if (!su.exists()) {
                                su = new File("/system/bin/su");
                                if (!su.exists()) {
                                    su = new File("/system/xbin/su");
                                    if (!su.exists()) {
                                        Log.i("loadmon", "Can not find SU binary, make sure your phone is rooted");
                                        su = null;
                                    }
                                }

                            }
                        }

                    }
                }

            }
        }
        su_path = su;
    }

    /**
     * Starts su as a process, feeds it the command followed by "exit", and returns the first line
     * of output. It returns null when su_path is null, when nothing is printed, or when the exec
     * or read fails.
     */
    static String doSUcommand(String cmd) {

        String res = null;

        if(su_path == null){
            return res;
        }

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(su_path.getAbsolutePath());
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            DataInputStream osRes = new DataInputStream(process.getInputStream());
            // The command and "exit" go on separate lines, so the shell runs the command and then
            // ends; that end lets readLine reach end of stream and waitFor return.
            os.writeBytes(cmd+"\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            // Blocks until a line arrives or su closes its output; a command that prints nothing
            // yields null.
            res = osRes.readLine();
            // Waits for the shell to finish before the finally block destroys the process.
            process.waitFor();

        } catch (IOException | InterruptedException ignored) {

        } finally {
            // Also closes the process's three streams.
            if (process != null) {
                process.destroy();
            }
        }

        return res;
    }

    @Override
    public void run() {

        if(!showprocclickset){

            findViewById(R.id.showproc).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    if(procintent == null){
                        // Built once on the first long click and reused afterwards.
                        procintent = new Intent(getBaseContext(), ShowProc.class);
                    }
                    startActivity(procintent);
                    return true;
                }
            });

            findViewById(R.id.reboot).setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    showDialog(loadmon.DIALOG_REBOOT);
                    return true;
                }
            });

            findViewById(R.id.cleanmem).setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    // su may wait for the user's grant, so it runs off the UI thread and the toast
                    // follows once it has ended.
                    new Thread(new Runnable() {
                        public void run() {
                            dofreemem();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // su_path was set by the findsu call inside dofreemem, so this
                                    // reflects the lookup that was just done.
                                    if(su_path == null){
                                        Toast.makeText(loadmon.this, "Can not find SU binary, make sure your phone is rooted", Toast.LENGTH_SHORT).show();
                                    }else{
                                        // Memory is read again after the cleanup, so the toast
                                        // reports the free amount as it is now.
                                        getmemory();
                                        Toast.makeText(loadmon.this, "Loadmon has cleaned some memory, now "+memfree+" KB free" , Toast.LENGTH_LONG).show();
                                        Log.i("loadmon", "Loadmon has cleaned some memory, now "+memfree+" KB free");
                                    }
                                }
                            });
                        }
                    }).start();

                    return true;
                }
            });

            showprocclickset = true;

        }

        // Index 0, 1 and 2 are the 1, 5 and 15 minute load averages, in the order /proc/loadavg
        // lists them.
        String[] sla = getload();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The limit is stored as a string preference and defaults to "10".
        float limit = Float.parseFloat(sp.getString("limit", "10"));

        // Scales the 1 minute load to a 0–5 star rating. With limit 10 and load 4.2: 4.2 / 10 × 5
        // = 2.1, so two filled stars and three empty ones. A load at or above the limit gives five
        // filled stars.
        float sla0p = (Float.parseFloat(sla[0]) / limit) * 5;

        TextView l1 = (TextView)findViewById(R.id.onemin);
        String onemintxt;
        onemintxt = "<b>"+getString(R.string._1_minute_load_)+" "+sla[0]+"</b> <font color='#c6a439'>";

        int i;

        // i carries over into the next loop, so filled and empty stars together always make five.
        for(i=1; i<=sla0p && i<=5; i++){
            onemintxt = onemintxt + "&#9733;";
        }

        for(; i<=5; i++){
            onemintxt = onemintxt + "&#9734;";
        }

        onemintxt = onemintxt + "</font>";

        l1.setText(Html.fromHtml(onemintxt));

        TextView l2 = (TextView)findViewById(R.id.fivemin);
        l2.setText(getString(R.string._5_minutes_load_)+" "+sla[1]);

        TextView l3 = (TextView)findViewById(R.id.fifteenmin);
        l3.setText(getString(R.string._15_minutes_load_)+" "+sla[2]);

        try {
            // Reads at most 64 bytes; unused bytes stay zero, and trim() strips them along with
            // the trailing whitespace.
            byte[] buff2 = new byte[64];
            FileInputStream fi = openFileInput("procsum.txt");
            //noinspection ResultOfMethodCallIgnored
            fi.read(buff2);
            fi.close();

            TextView l4 = (TextView)findViewById(R.id.running);
            l4.setText(new String(buff2).trim());

        } catch (FileNotFoundException e) {
            ((TextView)findViewById(R.id.running)).setText(R.string.total_tasks_);
        } catch (IOException ignored) {

        }

        getmemory();

        TextView tv1 = (TextView)findViewById(R.id.memfree);
        tv1.setText(Html.fromHtml("Free:  <b>"+memfree+" KB</b>"));

        TextView tv11 = (TextView)findViewById(R.id.memtotal);

        // The "cleanmem" preference only changes the wording of the total label here.
        boolean changefreemem = sp.getBoolean("cleanmem", false);

        if(changefreemem==false){
            tv11.setText("Total: "+memtotal+" KB (enable auto in preferences)");

        }else{

            tv11.setText("Total: "+memtotal+" KB");

        }

        // Schedules the next refresh; the loop continues until onStop or the preferences menu
        // removes the callback.
        h.postDelayed(this, 3000);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops refreshing while the activity is not visible; onStart posts again when it returns.
        h.removeCallbacks(this);

    }

    /**
     * Runs the garbage collector in this process, then uses su to sync and write to drop_caches,
     * so the kernel releases page cache, dentries and inodes. It calls findsu first, so su_path is
     * up to date for callers that check it afterwards.
     */
    protected static void dofreemem(){

        findsu();
        System.gc();
        doSUcommand("sync; echo 3 > /proc/sys/vm/drop_caches; echo 1 > /proc/sys/vm/drop_caches");

    }

    /**
     * Reads up to 128 bytes of /proc/loadavg, for example "0.52 0.38 0.31 1/245 1234". Splitting
     * on single spaces puts the three load averages at indexes 0 to 2.
     */
    public static String[] getload(){

        byte[] bs = new byte[128];
        try {
            FileInputStream f = new FileInputStream("/proc/loadavg");

            //noinspection ResultOfMethodCallIgnored
            f.read(bs);
            f.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] sla = new String(bs).split(" ");
        return sla;
    }

    /**
     * Takes the first field of /proc/uptime, the seconds since boot with a fraction, and truncates
     * it to whole seconds. For example, 93784.5 becomes 93784: one day uses 86400, leaving 7384,
     * which gives 2 h, 184 left gives 3 m, and 4 s remain, so the result is "1d 2h 3m 4s".
     */
    public static String getuptime(){

        byte[] bs = new byte[128];
        try {
            FileInputStream f = new FileInputStream("/proc/uptime");
            //noinspection ResultOfMethodCallIgnored
            f.read(bs);
            f.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String sl = new String(bs);
        long s = (long)Float.parseFloat(sl.split(" ")[0]);

        long d = s / (24*60*60);
        long h = (s % (24*60*60)) / (60*60);
        long m = (s % (60*60)) / 60;
        long sec = s % 60;

        return String.format("%dd %dh %dm %ds", d, h, m, sec);

    }

}
