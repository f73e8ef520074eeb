/*
 * Shared test helpers. lay and layWithoutSizeLimit rebuild the device tree with the stubs/device
 * script and reset static adapters, refresh flags and the hibernate list, so state does not carry
 * over between tests. apk builds packages with aapt and install registers them with Robolectric's
 * package manager; tests then open the main screen with startMain and drive it with choose,
 * menuChoose and confirm. All waiting is polling: until idles the main looper every 50 ms until a
 * condition holds or time runs out, and the other wait helpers build on it.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.root;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: lays the phone stand-in (stubs/device) on this machine, makes apks with aapt,
 * registers them with Robolectric's package manager and starts the main screen.
 */
public class Phone {
	/**
	 * Resolved once against the working directory, so later shell commands that change directory
	 * can still reach the stubs.
	 */
	static final String stubs = new File("stubs").getAbsolutePath();

	/** An empty phone: the tree wiped (the extracted binaries in /system/bin stay) and laid anew. */
	static void lay() {
		sh("rm -rf /system/app /system/priv-app /system/vendor /data /cache /sdcard /su /mnt/asec; " + stubs + "/device");
		// These adapters and refresh flags are static and outlive any activity; without the reset
		// a test would see an earlier test's lists.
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

	/** An empty phone whose apps tab and app cache search take apps of any size (the test apks are small). */
	static void layWithoutSizeLimit() {
		lay();
		new settings(RuntimeEnvironment.getApplication()).prefs.edit().putFloat("appsizelimit", 0f).commit();
	}

	/** Runs a shell command on this machine and returns its output. */
	static String sh(String cmd) {
		try {
			// Stderr is merged into the output, so a failing command's message comes back as the
			// result. The exit code is ignored.
			Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
			// The \A delimiter reads the whole stream as one token. Empty output yields no token,
			// hence the "" fallback.
			Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
			String out = s.hasNext() ? s.next() : "";
			// The output is already read to its end, so this mostly waits for the exit. After 60 s
			// the call returns without killing the process.
			p.waitFor(60, TimeUnit.SECONDS);
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void write(String path, String text) {
		try {
			// A path with no parent folder would throw here, and the exception comes back wrapped
			// in RuntimeException.
			new File(path).getParentFile().mkdirs();
			FileWriter w = new FileWriter(path);
			w.write(text);
			w.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes that many random bytes to file. */
	static void fill(String file, int bytes) {
		sh("mkdir -p \"$(dirname '" + file + "')\" && head -c " + bytes + " /dev/urandom > '" + file + "'");
	}

	/** Makes an apk at path for the package, with that label, and a classes.dex when dex is set. */
	static String apk(String path, String pkg, String label, boolean dex) {
		// There is one build folder per package, so a later apk for the same package overwrites
		// its manifest.
		String dir = "/tmp/apk-" + pkg;
		write(dir + "/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\" android:versionName=\"1.0\"><application android:label=\"" + label + "\"/></manifest>");
		// The old apk is removed first so zip does not add to a previous build. The classes.dex
		// holds only the text "dex".
		sh("mkdir -p \"$(dirname '" + path + "')\" && rm -f '" + path + "' && aapt package -M " + dir
				+ "/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F '" + path + "'"
				+ (dex ? " && cd " + dir + " && echo dex > classes.dex && zip -q '" + path + "' classes.dex" : ""));
		return path;
	}

	/** Adds that many random bytes to the apk, stored, so it is bigger; returns its path. */
	static String pad(String apk, int bytes) {
		// -0 stores the pad uncompressed, so the apk grows by about the full byte count. The
		// temporary folder is removed afterwards.
		sh("cd \"$(mktemp -d)\" && head -c " + bytes + " /dev/urandom > pad && zip -q -0 '" + apk + "' pad && rm -r \"$PWD\"");
		return apk;
	}

	/** info filled in as the package's component pkg.name. */
	static <T extends ComponentInfo> T component(T info, PackageInfo pi, String name) {
		info.packageName = pi.packageName;
		// The name is qualified by the package: component(info, pi, "Main") gives pkg.Main.
		info.name = pi.packageName + "." + name;
		info.applicationInfo = pi.applicationInfo;
		return info;
	}

	/** A full backup of the data app pkg (/data/app/pkg-1.apk) under that label. */
	static void backup(String pkg, String label) {
		Context c = RuntimeEnvironment.getApplication();
		Fileinfos fi = new Fileinfos();
		fi.packageName = pkg;
		fi.label = label;
		fi.DataPath = new FileSize("/data/app/" + pkg + "-1.apk", new root(c));
		// Both flags are true, which gives the full backup described above.
		new IO(c, new root(c)).CreateBackup(fi, true, true);
	}

	/** The activity manager lists the app process name with pid as the only one running (none for a null name). */
	static void running(String name, int pid) {
		// setProcesses replaces the whole list, so each call drops the processes set earlier.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(name == null
				? new ArrayList<ActivityManager.RunningAppProcessInfo>() : Arrays.asList(new ActivityManager.RunningAppProcessInfo(name, pid, new String[] { name })));
	}

	/** Registers an installed package pkg as read from its apk at path (a /system path makes it a system app). */
	static PackageInfo install(String pkg, String path) {
		// Parsed from the apk itself, so the label and version come from the manifest apk() wrote.
		// The assertion catches a path holding a different package.
		PackageInfo pi = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(path, 0);
		assertEquals(pkg, pi.packageName);
		pi.applicationInfo.sourceDir = path;
		pi.applicationInfo.publicSourceDir = path;
		pi.applicationInfo.dataDir = "/data/data/" + pkg;
		// hashCode % 1000 lies in -999..999 and abs maps it to 0..999, so uids fall in
		// 10000..10999.
		pi.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 1000);
		if (path.startsWith("/system")) pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return pi;
	}

	/** Starts the main screen behind the launch (help page already shown) on the given tab. */
	static myViewPagerAct startMain(int tab) {
		Context c = RuntimeEnvironment.getApplication();
		// Both preferences are committed before the activity is built, because it reads them as it
		// starts.
		new settings(c).prefs.edit().putBoolean("helpshown", true).putInt("lasttab", tab).commit();
		ActivityController<myViewPagerAct> ac = Robolectric.buildActivity(myViewPagerAct.class).setup();
		waitForSearch(ac.get());
		return ac.get();
	}

	/** Runs the main looper until the current tab's search has finished (at most 60 s). */
	static void waitForSearch(myViewPagerAct a) {
		until(60000, () -> !a.searcherRunning());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds or ms have passed; whether it holds. */
	static boolean until(long ms, BooleanSupplier done) {
		// The looper is idled before each check, and the condition is checked once more after the
		// deadline passes.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			sleep(50);
		}
	}

	/** Runs the main looper until an alert other than before shows (at most 60 s) and returns it. */
	static AlertDialog waitForAlert(Dialog before) {
		assertTrue("an alert shows", until(60000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The dialog must differ from before, be an AlertDialog but not a ProgressDialog
			// (which extends AlertDialog), and be showing.
			return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		}));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static ViewPager pager(myViewPagerAct a) {
		return (ViewPager) a.findViewById(R.id.myViewPager);
	}

	static CleanupFragment tabFragment(myViewPagerAct a, int page) {
		// Every page is cast to CleanupFragment, so a page of another type fails here.
		return (CleanupFragment) ((MyPagerAdapter) pager(a).getAdapter()).getItem(page);
	}

	/** The current tab's row of pkg. */
	static Fileinfos row(myViewPagerAct a, String pkg) {
		Fileinfos fi = tools.FindFileInfo(a.CurrentAdapter().items, pkg);
		assertNotNull(pkg + " listed", fi);
		return fi;
	}

	/** The texts the user sees on each row of the current tab, each row tapped open for its details. */
	static List<String> rows(myViewPagerAct a) {
		ItemsAdapter ad = a.CurrentAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row view is built without a parent and clicked so its details show. Hidden
			// views add no text.
			View v = ad.getView(i, null, null);
			v.performClick();
			out.add(texts(v));
		}
		return out;
	}

	/** The visible texts in v, each followed by " | ". */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		// Recursion ends at any TextView, Buttons included, since they extend TextView.
		if (v instanceof TextView) return ((TextView) v).getText() + " | ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Hands the context menu entry chosen for the rows to the page's fragment as ContextMenuView's result does, says yes when asked, waits for the action. */
	static void choose(myViewPagerAct a, int page, int entry, Fileinfos... rows) {
		List<Fileinfos> selection = new ArrayList<Fileinfos>(Arrays.asList(rows));
		// The selection goes into the fragment's static bag under its hashCode, and the result
		// intent carries that key as selectedItemsBagIndex.
		CleanupFragment.selectedItemsBag.put(selection.hashCode(), selection);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The result code carries the entry's string id, and the extras carry its text.
		tabFragment(a, page).onActivityResult(1, entry, new Intent().putExtra("selectedItemsBagIndex", selection.hashCode()).putExtra("text", a.getString(entry)));
		confirm(before, rows);
	}

	/** As a user does: long-presses pkg's row on the current tab, taps text in its menu, says yes when asked, waits for the action. */
	static void menuChoose(myViewPagerAct a, int tab, String pkg, String text) {
		Fileinfos fi = row(a, pkg);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ScreensTest.choose(a, tab, pkg, text);
		confirm(before, fi);
	}

	/** Says yes to an ask shown since before, then waits until the rows' action has finished. */
	static void confirm(AlertDialog before, Fileinfos... rows) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Only a new, showing alert is answered; when no ask appears, the code goes straight to
		// waiting.
		if (ask != null && ask != before && ask.isShowing()) ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("action finished", until(60000, () -> {
			// Waits while any of the rows is still marked IsProgress.
			for (Fileinfos fi : rows) if (fi.IsProgress) return false;
			return true;
		}));
	}

	/** Starts a sleeping process on this machine whose name (argv[0], as ps shows it) is name; returns its pid. */
	static int process(String name) {
		// exec -a sets argv[0] so that ps shows name. $! is the pid of the background bash, which
		// exec turns into sleep, so it is also the sleep's pid.
		return Integer.parseInt(sh("bash -c 'exec -a " + name + " sleep 600' >/dev/null 2>&1 & echo $!").trim());
	}

	/** Whether the process still runs (a zombie has ended). */
	static boolean alive(int pid) {
		// ps prints nothing for a pid that is gone, so empty output means the process is not
		// running.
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
