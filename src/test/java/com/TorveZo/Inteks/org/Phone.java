package com.TorveZo.Inteks.org;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: lays the phone stand-in (stubs/device) on this machine, makes apks with aapt,
 * registers them with Robolectric's package manager and starts the main screen.
 */
public class Phone {
	static final String stubs = new File("stubs").getAbsolutePath();

	/** An empty phone: the tree wiped (the extracted binaries in /system/bin stay) and laid anew. */
	static void lay() {
		sh("rm -rf /system/app /system/priv-app /system/vendor /data /cache /sdcard /su; " + stubs + "/device");
		myViewPagerAct.cleanupAdapter = null;
		myViewPagerAct.appsAdapter = null;
		myViewPagerAct.tasksAdapter = null;
		myViewPagerAct.backupAdapter = null;
		myViewPagerAct.frozenAdapter = null;
		repository.SetRefreshAppsNeeded();
		repository.SetRefreshBackupNeeded();
		repository.SetRefreshCleanupNeeded();
		repository.SetRefreshFrozenNeeded();
		repository.SetRefreshTasksNeeded();
		HibernateCheckService._hibernateList = null;
	}

	/** Runs a shell command on this machine and returns its output. */
	static String sh(String cmd) {
		try {
			Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
			Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
			String out = s.hasNext() ? s.next() : "";
			p.waitFor(60, TimeUnit.SECONDS);
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void write(String path, String text) {
		try {
			new File(path).getParentFile().mkdirs();
			FileWriter w = new FileWriter(path);
			w.write(text);
			w.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Makes an apk at path for the package, with that label, and a classes.dex when dex is set. */
	static String apk(String path, String pkg, String label, boolean dex) {
		String dir = "/tmp/apk-" + pkg;
		write(dir + "/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\" android:versionName=\"1.0\"><application android:label=\"" + label + "\"/></manifest>");
		sh("mkdir -p \"$(dirname '" + path + "')\" && rm -f '" + path + "' && aapt package -M " + dir
				+ "/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F '" + path + "'"
				+ (dex ? " && cd " + dir + " && echo dex > classes.dex && zip -q '" + path + "' classes.dex" : ""));
		return path;
	}

	/** Registers an installed package whose apk is at path (a /system path makes it a system app). */
	static PackageInfo install(String pkg, String path) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = path;
		pi.applicationInfo.publicSourceDir = path;
		pi.applicationInfo.dataDir = "/data/data/" + pkg;
		pi.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 1000);
		if (path.startsWith("/system")) pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return pi;
	}

	/** Starts the main screen behind the launch (help page already shown) on the given tab. */
	static myViewPagerAct startMain(int tab) {
		Context c = RuntimeEnvironment.getApplication();
		new settings(c).prefs.edit().putBoolean("helpshown", true).putInt("lasttab", tab).commit();
		ActivityController<myViewPagerAct> ac = Robolectric.buildActivity(myViewPagerAct.class).setup();
		waitForSearch(ac.get());
		return ac.get();
	}

	/** Runs the main looper until the current tab's search has finished (at most 60 s). */
	static void waitForSearch(myViewPagerAct a) {
		long end = System.currentTimeMillis() + 60000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (!a.searcherRunning()) break;
			sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a sleeping process on this machine whose name (argv[0], as ps shows it) is name; returns its pid. */
	static int process(String name) {
		return Integer.parseInt(sh("bash -c 'exec -a " + name + " sleep 600' >/dev/null 2>&1 & echo $!").trim());
	}

	/** Whether the process still runs (a zombie has ended). */
	static boolean alive(int pid) {
		String st = sh("/usr/bin/ps -o stat= -p " + pid).trim();
		return st.length() > 0 && !st.startsWith("Z");
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
