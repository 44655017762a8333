/*
 * A background service that polls the system load average on a Handler loop and shows it as a
 * status notification. The notification has an icon graded against a configured limit and
 * free-memory text, and it alerts with sound and optional vibration once the load reaches the
 * limit. Phone-call, screen and battery broadcasts set shared flags (oncall, silent,
 * waittillnormal, a stored screen-on preference) that run() reads on every tick to decide whether
 * to notify. When task display is enabled, each tick also samples cpu0 jiffies from /proc/stat and
 * per-process jiffies from /proc/<pid>/stat, keeps a newest-first list of processes that used CPU,
 * and writes it as HTML fragments to proclist.txt with a count summary in procsum.txt. onCreate
 * reads preferences and starts the loop after 500 ms; onDestroy stops it and undoes the
 * registrations.
 */
package com.jalvelin.loadmon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class monitor extends Service implements Runnable {

	/**
	 * Percentage of the limit below which the icon stays at the second level; with
	 * onlyNotifyWhenYellow it is also the threshold for showing the notification at all.
	 */
	private static final float GREENPCT = 40;

	private static final int NOTRUNNING = 1;

	private static final int RUNNING = 2;

	private float loadval;

	private String refload;

	private Handler h;

	private Notification notification;
	private Intent notificationIntent;

	private PowerManager.WakeLock wl;

	/**
	 * While true, run() keeps the service silent until loadpct falls under 100, so a load that is
	 * already high does not alert again right after a call ends or the screen turns on.
	 */
	public boolean waittillnormal;

	private boolean silent;

	/**
	 * Stores the time on every ACTION_BATTERY_CHANGED broadcast that reports AC or USB power, so
	 * the saved time follows the latest broadcast while charging; other plug values are ignored.
	 */
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				switch (plug) {
				case BatteryManager.BATTERY_PLUGGED_AC:
				case BatteryManager.BATTERY_PLUGGED_USB:
					savelastplug();
					break;
				}
			}
		}
	};

	protected int callstate;

	private long lastalert;

	private boolean oncall;

	/**
	 * A call in progress or ringing sets oncall, which run() turns into silence; returning to idle
	 * starts the wait for the load to become normal.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d("loadmon", "phone state " + state);
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				setWaittillnormal();
				oncall = false;
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
				oncall = true;
			}
		}

	};
	private String sounduri = "";
	private boolean addvib;
	private int interval;
	private long delay;

	private long lastcputime;

	private long cputime;

	private boolean showtask;

	private boolean showkerneltask;

	private ScreenReceiver screenReceiver;

	private boolean wakelock;

	private boolean onlyNotifyWhenYellow;

	private boolean onlyscreenon;

	/**
	 * Starts at -1 so the first tick sets ticker text; the high-load branch resets it to -1, so
	 * the ticker is refreshed on every high-load tick.
	 */
	private int previcon = -1;

	/**
	 * l_proc, l_pid and l_time are parallel lists, newest first, holding the command, pid and last
	 * time seen using CPU; cekdir removes and inserts at the same index in all three to keep them
	 * aligned.
	 */
	private LinkedList<String> l_proc = new LinkedList<String>();

	private LinkedList<String> l_pid = new LinkedList<String>();

	private LinkedList<Long> l_time = new LinkedList<Long>();

	/**
	 * Jiffies each pid used since the previous sample, read by getprocess for the CPU percentage.
	 */
	private LinkedHashMap<String, Long> l_jiffdiff = new LinkedHashMap<String, Long>();

	/**
	 * Last cumulative utime+stime per pid; entries are never removed.
	 */
	private LinkedHashMap<String, Long> l_jiff = new LinkedHashMap<String, Long>();

	private int total;

	private int running;
	private LinkedHashMap<String, String> pkglabel = new LinkedHashMap<String, String>();

	float simul = 4.0F;

	/**
	 * setSilent clears waittillnormal, so the flag has to be set after that call or it would be
	 * lost.
	 */
	public void setWaittillnormal() {
		setSilent(true);
		waittillnormal = true;
		Log.d("loadmon", "waittillnormal");
	}

	public boolean isScreenOn() {
		// Defaults to true, so the screen counts as on until a screen broadcast has been received.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isScreenOn", true);
	}

	public void setScreenOn(boolean isScreenOn) {
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
		sp.putBoolean("isScreenOn", isScreenOn);
		sp.commit();
	}

	private final class ScreenReceiver extends BroadcastReceiver {

		private final class Rcleaner implements Runnable {
			/**
			 * Keeps a stored counter that cycles 0..49 (a stored 49 becomes 50, which exceeds 49
			 * and is reset to 0), then frees memory and logs the new free amount.
			 */
			public void run() {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(monitor.this);
				int cleanmemctr = sp.getInt("cleanmemctr", 0); 
				cleanmemctr++;
				SharedPreferences.Editor ed = sp.edit();
				if (cleanmemctr > 49) {
					cleanmemctr = 0;
				}
				ed.putInt("cleanmemctr", cleanmemctr);
				ed.commit();
				loadmon.dofreemem();
				loadmon.getmemory();
				Log.i("loadmon", "Loadmon has cleaned some memory, now " + loadmon.memfree + " KB free");
				Log.i("loadmon", "" + cleanmemctr);
			}
		}

		Rcleaner rcleanerm = new Rcleaner();

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("loadmon", "receive " + intent.getAction());
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				setWaittillnormal();
				setScreenOn(true);
				// Cancels a pending clean, so turning the screen back on within 30 s of turning it
				// off prevents it.
				h.removeCallbacks(rcleanerm);
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				setScreenOn(false);
				boolean cleanmem = PreferenceManager.getDefaultSharedPreferences(monitor.this).getBoolean("cleanmem", false);
				if (cleanmem) {
					h.postDelayed(rcleanerm, 30000);
				}
			}
		}

	}

	/**
	 * Every call also clears waittillnormal, whatever the value passed.
	 */
	public void setSilent(boolean silent) {
		if (this.silent != silent) {
			Log.d("loadmon", "setsilent " + silent);
		}
		waittillnormal = false;
		this.silent = silent;
	}

	public void onCreate() {
		super.onCreate();

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		String slimit = sp.getString("limit", "10");
		// Float.parseFloat throws on a non-numeric value; limit is the divisor for loadpct in
		// updateloadavg.
		limit = Float.parseFloat(slimit);
		addvib = sp.getBoolean("vibrate", false);
		sounduri = sp.getString("ringtone", "");
		showkerneltask = sp.getBoolean("t_kerneltask", true);
		showtask = sp.getBoolean("t_showtask", false);
		// interval is the milliseconds between ticks; delay is the minimum milliseconds between
		// two sound or vibration alerts.
		interval = Integer.parseInt(sp.getString("interval", "10000"));
		delay = Long.parseLong(sp.getString("al_delay", "0"));
		onlyNotifyWhenYellow = sp.getBoolean("onlyNotifyWhenYellow", false);

		// Removes files left by an earlier run so stale task lists are not shown before the first
		// tick writes new ones.
		deleteFile("proclist.txt");
		deleteFile("procsum.txt");
		
		// Fixed labels for native processes; any other command is labeled by getpackagelabel or,
		// for kernel tasks, by its own name in cekdir.
		pkglabel.put("/system/bin/rild", "Radio Daemon");
		pkglabel.put("/system/bin/rild_tcmd", "Radio Daemon command");
		pkglabel.put("/system/bin/battd", "Battery Daemon");
		pkglabel.put("/system/bin/mediaserver", "Media Server");
		pkglabel.put("/system/bin/wpa_supplicant", "WPA Supplicant");
		pkglabel.put("/system/bin/servicemanager", "Service Manager");
		pkglabel.put("/system/bin/vold", "Volume Daemon");
		pkglabel.put("/system/usr/bin/nvm_daemon", "Memory Daemon");
		pkglabel.put("location", "Location Service");
		pkglabel.put("system_server", "System Server");
		pkglabel.put("protocol_driver", "Protocol Driver");
		pkglabel.put("/init", "Init");
		pkglabel.put("zygote", "Zygote");

		wakelock = sp.getBoolean("wakelock", false);
		// Held for the whole service lifetime and released in onDestroy only under the same
		// preference check.
		if (wakelock) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "loadmon");
			wl.acquire();
			Log.i("loadmon", "acquire wake lock");
		}

		onlyscreenon = sp.getBoolean("onlyscreenon", true);
		// Without this receiver isScreenOn is never consulted, because run() checks it only when
		// onlyscreenon is set.
		if (onlyscreenon) {

			IntentFilter inf = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			inf.addAction(Intent.ACTION_SCREEN_ON);

			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, inf);
		}

		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		h = new Handler();
		// First tick after 500 ms; run() then reposts itself every interval milliseconds on this
		// handler's thread.
		h.postDelayed(this, 500);

		Log.i("loadmon", "service created");
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
		h.removeCallbacks(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

		if (onlyscreenon && screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}

		unregisterReceiver(mBatteryInfoReceiver);

		if (wakelock) {
			wl.release();
		}
		Log.i("loadmon", "service destroyed");
	}

	private float loadpct;
	private float limit;

	/**
	 * Example: a load of "2.50" with a limit of 10 gives loadpct 25; Float.valueOf throws if the
	 * text is not a number.
	 */
	private void updateloadavg() {

		refload = loadmon.getload()[0];
		loadval = Float.valueOf(refload);
		loadpct = loadval / limit * 100;
	}

	public void run() {
		long when = System.currentTimeMillis();

		updateloadavg();

		// Leaves silence only after a wait started by a call end or a screen-on event; no other
		// path in the class calls setSilent(false).
		if (waittillnormal) {
			if (loadpct < 100) {
				Log.d("loadmon", "load become normal");
				setSilent(false);
			}
		}

		// Checked on every tick, so a screen that is off or a call in progress overrides the
		// recovery above.
		if (onlyscreenon && !isScreenOn()) {
			setSilent(true);
		}

		if (oncall) {
			setSilent(true);
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (silent) {
			mNotificationManager.cancelAll();
		}

		int icon = R.drawable.s1;
		CharSequence contentText;
		CharSequence tickerText = "???";

		// A single Notification is created once and reused; its fields are rewritten on each tick.
		if (notification == null) {
			notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		// Cleared every tick so only a tick that passes the alert throttle plays sound or
		// vibrates.
		notification.vibrate = null;
		notification.sound = null;

		notification.when = when;

		loadmon.getmemory();

		contentText = "Free Memory: " + loadmon.memfree + " KB / " + loadmon.memtotal + " KB";

		// With limit 10: load 0.8 gives s1, 3 (30%) s2, 6 (60%) s3, 9 (90%) s4, and 10 or more s5;
		// any load of 1 or less gives s1 whatever the percentage.
		if (loadval <= 1) {
			notification.icon = R.drawable.s1;
		}
		else if (loadpct < GREENPCT) {
			notification.icon = R.drawable.s2;
		}
		else if (loadpct < 80) {
			notification.icon = R.drawable.s3;
		}
		else if (loadpct < 100) {
			notification.icon = R.drawable.s4;
		}
		else {
			notification.icon = R.drawable.s5;
			previcon = -1;

			// Throttles alerts: with delay 0, every high-load tick after the first alerts. The
			// pattern waits 0 ms, vibrates 50, pauses 500 and vibrates 50.
			if (when - lastalert > delay) {
				notification.sound = Uri.parse(sounduri);
				long[] vib = new long[] {0, 50, 500, 50 };
				if (addvib) {
					notification.vibrate = vib;
				}
				lastalert = when;
			}
			Log.i("loadmon", "high load: " + refload);
		}
		// The ticker text changes only when the icon level changes, so a steady load does not
		// scroll it again.
		if (previcon != notification.icon) {
			notification.tickerText = getString(R.string.load_is_) + " " + refload;
		}
		previcon = notification.icon;
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.load_is_) + " " + refload;
		if(notificationIntent == null) {
			notificationIntent = new Intent(this, loadmon.class);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		if (!silent) {
			// In this mode the notification is removed whenever the load is under GREENPCT instead
			// of showing a low-load icon.
			if (onlyNotifyWhenYellow) {
				if (loadpct >= GREENPCT) {
					mNotificationManager.notify(100, notification);
				}
				else {
					mNotificationManager.cancelAll();
				}
			}
			else {
				mNotificationManager.notify(100, notification);
			}
		}

		try {
			// getcpuload must run before getprocess, which divides by the cputime it computes; I/O
			// errors leave the previous files in place.
			if (showtask) {
				getcpuload();
			}
		} catch (IOException e) {
		}

		try {
			if (showtask) {
				getprocess();
			}
		} catch (IOException e) {
		}

		h.postDelayed(this, interval);
	}

	/**
	 * Sums the first four numbers on the cpu0 line (user, nice, system, idle) and stores the
	 * change since the last call in cputime. Example: totals of 1000 then 1150 give 150. On the
	 * first call lastcputime is 0, so cputime equals the whole total. Lines whose first token is
	 * not cpu0, including the aggregate cpu line, end the inner loop at once.
	 */
	private void getcpuload() throws IOException {

		String s;
		TextUtils.SimpleStringSplitter splitter1 = new TextUtils.SimpleStringSplitter(' ');
		long curtime = 0;
		BufferedReader br = new BufferedReader(new FileReader("/proc/stat"), 2 * 1024);
		out: while ((s = br.readLine()) != null) {
				int i = 0;
				long nilai = 0;
				splitter1.setString(s);
				for (String s2 : splitter1) {
					if (i == 0) {
						if (!s2.equals("cpu0"))
							break;
					}
					else if (i <= 4) {
						try {
							nilai = Long.parseLong(s2);
							curtime += nilai;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					else if (i == 5) {
						cputime = (curtime - lastcputime);
						lastcputime = curtime;
						break out;
					}
					i++;
				}
			}
		br.close();
	}

	/**
	 * The list is newest first, so the loop stops at the first entry older than 5 minutes: 359 s
	 * gives min 5 and is kept, while 360 s gives min 6 and stops. For example, 90 s reads as 1 min
	 * ago and 45 s as 45 sec ago. A percentage appears only for entries seen this tick: 30 jiffies
	 * out of a cputime of 150 shows 20%, and anything below 1% is left out.
	 */
	private void getprocess() throws IOException {
		
		visitAllDirs(new File("/proc"));
		long cur = System.currentTimeMillis();
		BufferedWriter fo = new BufferedWriter(new FileWriter(getFileStreamPath("proclist.txt")), 8 * 1024);
		int i = 0;

		for (String ss : l_pid) {
			long tim = l_time.get(i);
			long delta = (cur - tim) / 1000;
			long min = delta / 60;
			String s = l_proc.get(i); 
			if (min > 5) {
				break;
			}
			String line; 
			String slabel = pkglabel.get(s);
			
			if (delta == 0) {
				line = getString(R.string.just_now_);
			} else if (min > 0) {
				line = min + " " + getString(R.string._min_ago_);
			} else {
				line = delta + " " + getString(R.string._sec_ago_);
			}
			line += " <b>" + slabel + "</b> ";
			if (delta == 0) {
				if (l_jiffdiff.containsKey(ss)) {
					float pct = (((float) l_jiffdiff.get(ss).longValue()) / cputime) * 100;
					if (pct >= 1) {
						line += " " + (int) pct + "% ";
					}
				}
			}
			line += "<br>";
			fo.write(line);
			i++;
		}
		fo.close();

		BufferedWriter fo2 = new BufferedWriter(new FileWriter(getFileStreamPath("procsum.txt")), 1 * 1024);
		fo2.write(getString(R.string.total_tasks_) + " " + total + " (" + getString(R.string._running_) + " " + running + ")");
		fo2.close();

	}

	/**
	 * Resets the counters on every walk and visits only entries whose names start with a digit,
	 * which are the process directories.
	 */
	private void visitAllDirs(File dir) {
		total = 0;
		running = 0;
		final File[] children = dir.listFiles(new FilenameFilter() {
			public boolean accept(File arg0, String arg1) {
				char c = arg1.charAt(0);
				if (c >= '0' && c <= '9') {
					return true;
				}
				return false;
			}
		});
		for (int i = 0; i < children.length; i++) {
			cekdir(children[i]);
		}
	}

	/**
	 * Reads up to 128 bytes of the stat file, takes the pid and command from fields 0 and 1, and
	 * adds fields 13 and 14 (utime and stime) into jiff.
	 */
	private void cekdir(File children) {
		try {
			File statf = new File(children, "stat");

			byte[] bs = new byte[128];
			FileInputStream f = new FileInputStream(statf);

			try {
				f.read(bs);
			} finally {
				f.close();
			}
			total++;

			String command = "", pid = "?";
			long jiff = 0;
			int i = 0;
			TextUtils.SimpleStringSplitter splitter1 = new TextUtils.SimpleStringSplitter(' ');
			splitter1.setString(new String(bs));

			for (String s2 : splitter1) {

				if (i == 0) {
					pid = s2;
				}
				else if (i == 1) {
					command = s2;
				}
				else if (i == 13) {
					jiff = Long.parseLong(s2);
				}
				else if (i == 14) {
					jiff += Long.parseLong(s2);
					break;
				}
				i++;
			}

			// A process counts as running only if it was seen on an earlier walk and its jiffies
			// grew; the first sighting never counts.
			int state = NOTRUNNING;
			long jdiff = 0;
			if (l_jiff.containsKey(pid)) {
				jdiff = jiff - l_jiff.get(pid);
				if (jdiff > 0) {
					state = RUNNING;
				}
			}
			l_jiff.put(pid, jiff);
			if (state == RUNNING) {

				running++;

				bs = new byte[128];
				f = new FileInputStream(new File(children, "cmdline"));

				try {
					f.read(bs);
				} finally {
					f.close();
				}
				// An empty cmdline means a kernel task, which keeps its stat name. When
				// showkerneltask is off it is counted in running but kept out of the list.
				if (bs[0] != 0) {
					TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter('\0');
					splitter2.setString(new String(bs));
					command = splitter2.next();
					getpackagelabel(command);
				}
				else {
					if (!pkglabel.containsKey(command)) {
						pkglabel.put(command, command);
					}
					if (!showkerneltask) {
						return;
					}
				}

				l_jiffdiff.put(pid, jdiff);
				// Moves an existing pid to the front instead of adding a second entry, keeping
				// each pid once in the parallel lists.
				if (l_pid.contains(pid)) {
					int l = l_pid.indexOf(pid);
					l_time.remove(l);
					l_pid.remove(l);
					l_proc.remove(l);
				}
				l_proc.addFirst(command);
				l_pid.addFirst(pid);
				l_time.addFirst(System.currentTimeMillis());
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Splits a name such as "pkg:remote", looks up the label of "pkg" and appends ":remote".
	 * Results are cached, and a name that is not an installed package is cached as itself.
	 */
	private void getpackagelabel(String s) {
		String slabel = s;
		try {
			if (pkglabel.containsKey(s)) {
				return;
			}
			String ss = s, se = "";
			String[] sa = s.split(":");
			if (sa.length > 1) {
				ss = sa[0];
				se = ":" + sa[1];
			}
			ApplicationInfo info = getPackageManager().getApplicationInfo(ss, 0);
			CharSequence labeltmp = getPackageManager().getApplicationLabel(info);
			if (labeltmp != null) {
				slabel = labeltmp.toString();
				slabel += se;
			}

		} catch (PackageManager.NameNotFoundException e) {
		}
		pkglabel.put(s, slabel);
	}

	private void savelastplug() {
		long lastPlugged = System.currentTimeMillis();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong("lastPlug", lastPlugged);
		ed.commit();
	}
}
