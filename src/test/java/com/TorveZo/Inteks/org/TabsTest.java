/*
 * Fills the device with the files, packages, processes and components one tab looks for, starts
 * the pager on that tab and checks the rows it lists. Rows are read as text from Phone.rows and
 * picked out by a distinctive part with row. The last test chains two tabs: it backs up apps from
 * the apps tab through ContextmenuWorker, removes two of them, then installs them from the backups
 * tab. That install must open the market once per app across resumes of BackupAppInstaller. setUp
 * rebuilds c, spm and io, and io supplies the app's own folders so the fixtures land where the
 * searches look.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.view.View;

import com.Elvazo.Inteks.org.root;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The tab lists (cleanup, tasks, apps, frozen, backups) and install application, on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	Context c;
	ShadowPackageManager spm;
	/**
	 * Built over a root helper; used here only for the app's folder paths.
	 */
	IO io;

	@Before
	public void setUp() {
		Phone.lay();
		c = RuntimeEnvironment.getApplication();
		spm = shadowOf(c.getPackageManager());
		io = new IO(c, new root(c));
	}

	/** An apk with classes.dex and 60 KB of padding, so the apps tab's size limit passes it. */
	static String bigApk(String path, String pkg, String label) {
		return Phone.pad(Phone.apk(path, pkg, label, true), 60000);
	}

	/**
	 * Returns the first row containing part, so each part must be distinctive enough to pick one
	 * row. No match fails with all rows shown.
	 */
	static String row(List<String> rows, String part) {
		for (String r : rows) if (r.contains(part)) return r;
		fail("no row with " + part + " in " + rows);
		return null;
	}

	@Test
	public void cleanupTabListsWhatThePhoneHolds() {
		// Each fixture yields one cleanup row, five in all. They are a dalvik file whose app is
		// gone, a data folder with no app, the large cache of an installed app, a system apk
		// listed for deletion, and safety copies of which only the old-dated one counts.
		Phone.fill("/data/dalvik-cache/data@app@com.gone.app-1.apk@classes.dex", 40000);
		Phone.fill("/data/data/com.dead.app/databases/db", 40000);
		Phone.install("com.big.app", bigApk("/data/app/com.big.app-1.apk", "com.big.app", "Big"));
		Phone.fill("/data/data/com.big.app/cache/c", 400000);
		Phone.apk("/system/app/Bloat.apk", "com.bloat", "Bloat", false);
		// An empty file named after the apk in the always-delete folder marks Bloat.apk for its
		// row.
		Phone.sh("touch '" + io.AllwaysDelSysDirPath() + "/Bloat.apk'");
		Phone.fill(io.TorveZoDir() + "/Old.apk_20200101_120000", 40000);
		// A copy stamped with the current time is not old, so it must be absent from the
		// old-copies row.
		Phone.fill(io.TorveZoDir() + "/New.apk_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), 40000);

		List<String> rows = Phone.rows(Phone.startMain(0));
		assertTrue(row(rows, "Cleanup Dalvik-Cache").contains("1 unused Dalvikfiles found"));
		assertTrue(row(rows, "Delete Dead Datafolder").contains("com.dead.app"));
		assertTrue(row(rows, "Clear Cache com.big.app").contains("/data/data/com.big.app/cache"));
		assertTrue(row(rows, "Bloat.apk").contains("/system/app/Bloat.apk"));
		String old = row(rows, "Old Torvezo safety copies");
		assertTrue(old.contains("Old.apk_20200101_120000"));
		assertFalse(old.contains("New.apk_"));
		assertEquals(5, rows.size());
	}

	@Test
	public void tasksTabShowsRunningAppWithMemoryAndCpuAndItsServicesOnTap() {
		Phone.install("com.example.app", bigApk("/data/app/com.example.app-1.apk", "com.example.app", "Example"));
		// Starts a shell named com.example.app that burns CPU in a loop and then waits on a sleep.
		// The loop makes the row show a CPU percentage, and echo $! returns the shell's pid.
		int pid = Integer.parseInt(Phone.sh("bash -c 'exec -a com.example.app bash -c \"for ((i=0;i<300000;i++)); do :; done; sleep 600 & wait\"'"
				+ " >/dev/null 2>&1 & echo $!").trim());
		try {
			ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
			s.service = new ComponentName("com.example.app", "com.example.app.SyncService");
			s.pid = pid;
			s.process = "com.example.app";
			// The running service is tied to that pid so that tapping the app row can list it.
			shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(s));
			Phone.running("com.example.app", pid);
			// Gives the process a second of CPU time before the list is read.
			Phone.sleep(1000);

			myViewPagerAct a = Phone.startMain(1);
			ItemsAdapter ad = a.CurrentAdapter();
			assertEquals(1, ad.getCount());
			View v = ad.getView(0, null, null);
			String app = Phone.texts(v);
			assertTrue(app, app.contains("| data |"));
			assertTrue(app, app.matches(".*\\| [0-9.]+% \\|.*"));
			assertFalse(app, app.contains("| 0M |"));
			// Tapping the app row expands it with its service, giving two items.
			v.performClick();
			assertEquals(2, ad.getCount());
			assertTrue(Phone.texts(ad.getView(1, null, null)).contains("SyncService"));
		} finally {
			// Kills the sleep child, found by parent pid, as well as the shell, so no process
			// outlives the test.
			Phone.sh("kill $(/usr/bin/ps -o pid= --ppid " + pid + ") " + pid);
		}
	}

	@Test
	public void appsTabShowsEachAppWithItsTagsAndTheFilterNarrowsIt() throws Exception {
		Phone.install("com.android.email", bigApk("/system/app/Email.apk", "com.android.email", "Email"));
		Phone.fill("/system/app/Email.odex", 20000);
		// The system copy is only laid as a file, while the data copy is installed, so
		// com.android.phone shows as one row tagged system+data.
		bigApk("/system/app/Phone.apk", "com.android.phone", "Phone");
		Phone.install("com.android.phone", bigApk("/data/app/com.android.phone-1.apk", "com.android.phone", "Phone"));
		PackageInfo pi = Phone.install("com.example.data", bigApk("/data/app/com.example.data-1.apk", "com.example.data", "Data"));
		Phone.fill("/data/dalvik-cache/data@app@com.example.data-1.apk@classes.dex", 30000);
		Phone.fill("/data/app-lib/com.example.data-1/libx.so", 30000);
		Phone.fill("/data/data/com.example.data/f", 1000);
		spm.addOrUpdateReceiver(Phone.component(new ActivityInfo(), pi, "Boot"));
		spm.addIntentFilterForReceiver(new ComponentName("com.example.data", "com.example.data.Boot"), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
		Phone.backup("com.example.data", "Data");
		int pid = Phone.process("com.android.phone");
		Phone.running("com.android.phone", pid);

		myViewPagerAct a = Phone.startMain(2);
		// The process is killed after the list is built; the row must still hold the one pid read
		// during the search.
		Phone.sh("kill " + pid);
		assertEquals("system and data copy, one pid", Arrays.asList(pid), Phone.row(a, "com.android.phone").PIDs);
		List<String> rows = Phone.rows(a);
		assertEquals(3, rows.size());
		String email = row(rows, "com.android.email");
		for (String t : new String[] { "| system |", "| odex |", "| safe2remove |", "/system/app/Email.odex" })
			assertTrue(email, email.contains(t));
		String phone = row(rows, "com.android.phone");
		assertTrue(phone, phone.contains("| system+data |") && phone.contains("| dontRemove |"));
		String data = row(rows, "com.example.data");
		for (String t : new String[] { "| 0.1M |", "| data |", "| libs |", "| auto |", "/data/dalvik-cache/data@app@com.example.data-1.apk@classes.dex" })
			assertTrue(data, data.contains(t));

		// The word backup must leave only the backed-up app. The sleep and the idle let the
		// filtering finish before the rows are read.
		a.txFilterinput.setText("backup");
		Phone.sleep(800);
		Phone.idle();
		rows = Phone.rows(a);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).contains("Data 1.0"));
		// Filtering must not leave the test thread, which runs the main looper, at a changed
		// priority.
		assertEquals("the screen keeps its priority", Thread.NORM_PRIORITY, Thread.currentThread().getPriority());
	}

	@Test
	public void frozenTabListsDisabledServicesUninstalledAndRenamed() {
		PackageManager pm = c.getPackageManager();
		Phone.install("com.example.off", bigApk("/data/app/com.example.off-1.apk", "com.example.off", "Off"));
		// Five kinds of frozen entries are built: a disabled app, a disabled service, a package
		// deleted from the package manager while its apk file stays, and two apks renamed with a
		// trailing underscore under /system/app and /system/priv-app.
		pm.setApplicationEnabledSetting("com.example.off", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		PackageInfo svc = Phone.install("com.example.svc", bigApk("/data/app/com.example.svc-1.apk", "com.example.svc", "Svc"));
		spm.addOrUpdateService(Phone.component(new ServiceInfo(), svc, "Sync"));
		pm.setComponentEnabledSetting(new ComponentName("com.example.svc", "com.example.svc.Sync"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		Phone.install("com.example.gone", bigApk("/data/app/com.example.gone-1.apk", "com.example.gone", "Gone"));
		spm.deletePackage("com.example.gone");
		Phone.apk("/system/app/Frozen.apk_", "com.example.sysfrozen", "SysFrozen", false);
		Phone.apk("/system/priv-app/Vend.apk_", "com.example.vend", "Vend", false);

		List<String> rows = Phone.rows(Phone.startMain(3));
		assertTrue(row(rows, "com.example.off").contains("| disabled |"));
		assertTrue(row(rows, "Sync |").contains("com.example.svc"));
		assertTrue(row(rows, "com.example.gone").contains("| disabled |"));
		assertTrue(row(rows, "SysFrozen 1.0").contains("| frozen |"));
		assertTrue(row(rows, "Vend 1.0").contains("/system/priv-app/Vend.apk_"));
		assertEquals(5, rows.size());
	}

	@Test
	public void backupsTabAfterBackupsAndInstallApplicationOpensTheMarketForEach() {
		for (String p : new String[] { "com.example.keep", "com.example.gone2", "com.example.gone3" }) {
			// substring(12) drops the com.example. prefix, so the labels are keep, gone2 and
			// gone3; gone2's row is later found as gone2 1.0.
			Phone.install(p, bigApk("/data/app/" + p + "-1.apk", p, p.substring(12)));
			Phone.fill("/data/data/" + p + "/f", 1000);
		}
		myViewPagerAct a = Phone.startMain(2);
		ItemsAdapter apps = a.CurrentAdapter();
		CleanupFragment appsTab = Phone.tabFragment(a, 2);
		String dir = io.TorveZoDir();
		for (String p : new String[] { "com.example.keep", "com.example.gone2", "com.example.gone3" }) {
			// keep gets a full backup and the other two are only remembered. Each backup is
			// awaited through its png in the app's backup folder.
			ContextmenuWorker.doContext(appsTab, apps, p.endsWith("keep") ? R.string.full_backup : R.string.just_remember_this_app, null,
					new ArrayList<Fileinfos>(Arrays.asList(Phone.row(a, p))));
			Phone.until(20000, () -> new java.io.File(dir + "/" + p + "/" + p + ".png").exists());
		}
		// Lets remaining backup work post its results before the packages are removed.
		Phone.sleep(500);
		Phone.idle();
		// Removing the two remembered packages makes them show as not installed on the backups
		// tab.
		spm.deletePackage("com.example.gone2");
		spm.deletePackage("com.example.gone3");

		a.onMyOptionsItemSelected(R.string.tab_title_backup);
		Phone.waitForSearch(a);
		List<String> rows = Phone.rows(a);
		assertEquals(3, rows.size());
		assertTrue(row(rows, "com.example.keep").contains("| backup apk+data |"));
		String gone = row(rows, "gone2 1.0");
		assertTrue(gone, gone.contains("| not installed |") && gone.contains("| backup remember |"));

		ItemsAdapter backups = a.CurrentAdapter();
		List<Fileinfos> sel = new ArrayList<Fileinfos>();
		// Only the two uninstalled apps are selected for install.
		for (Fileinfos fi : backups.items) if (!fi.packageName.endsWith("keep")) sel.add(fi);
		ContextmenuWorker.doContext(Phone.tabFragment(a, 4), backups, R.string.install_application, null, sel);
		Intent inst = shadowOf(a).getNextStartedActivity();
		assertEquals(BackupAppInstaller.class.getName(), inst.getComponent().getClassName());
		ActivityController<BackupAppInstaller> ctl = Robolectric.buildActivity(BackupAppInstaller.class, inst).setup();
		List<String> market = new ArrayList<String>();
		// One market page opens at setup and the next on a resume. The activity finishes only on
		// the resume after the last page, so two pause and resume cycles are needed.
		market.add(shadowOf(ctl.get()).getNextStartedActivity().getDataString());
		ctl.pause().resume();
		market.add(shadowOf(ctl.get()).getNextStartedActivity().getDataString());
		assertFalse(ctl.get().isFinishing());
		ctl.pause().resume();
		assertTrue(ctl.get().isFinishing());
		// The two pages may open in either order, so the URIs are sorted before comparing.
		market.sort(null);
		assertEquals(Arrays.asList("market://details?id=com.example.gone2", "market://details?id=com.example.gone3"), market);
	}
}
