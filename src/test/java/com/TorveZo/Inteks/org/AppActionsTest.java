/*
 * Drives the main activity as a user would. Each test lays out files and installed packages
 * through Phone, starts the main screen on a tab, chooses a context menu entry for one or more
 * rows, and then checks the files on disk, the pm.state text, the started intents and the rows
 * left in the current adapter. dir is taken from IO itself, so the checks look exactly where the
 * app writes its marker folders and safety copies. Tabs are addressed by number: 0 cleanup, 1
 * tasks, 2 apps, 3 frozen.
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
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.util.Log;

import com.Elvazo.Inteks.org.root;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The context menu's actions on the cleanup, apps, frozen and tasks tabs, run through IO on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {
	Context c;
	String dir;

	@Before
	public void setUp() {
		Phone.layWithoutSizeLimit();
		Vendor.useThisVendor = null;
		c = RuntimeEnvironment.getApplication();
		// Read from IO rather than written out, so the checks follow wherever the app keeps its
		// folders.
		dir = new IO(c, new root(c)).TorveZoDir();
	}

	/**
	 * onRefresh starts a new search, and waiting for it makes the adapter's items current before
	 * the next check.
	 */
	static void refresh(myViewPagerAct a) {
		a.onRefresh();
		Phone.waitForSearch(a);
	}

	static boolean exists(String path) {
		return new File(path).exists();
	}

	/** The safety copies of name in TorveZoDir(). */
	List<String> safetyCopies(String name) {
		List<String> out = new ArrayList<String>();
		// Pattern.quote makes the dot in Bloat.apk literal, and the suffix is the same _8 digits_6
		// digits form that GetBackupedApps skips.
		for (String f : new File(dir).list()) if (f.matches(java.util.regex.Pattern.quote(name) + "_[0-9]{8}_[0-9]{6}")) out.add(dir + "/" + f);
		return out;
	}

	/** The texts the user sees on fi's row of the current tab. */
	static String rowText(myViewPagerAct a, Fileinfos fi) {
		ItemsAdapter ad = a.CurrentAdapter();
		// Rows are matched by identity, so fi must be an object from the current adapter's items.
		for (int i = 0; i < ad.getCount(); i++) if (ad.getItem(i) == fi) return Phone.texts(ad.getView(i, null, null));
		throw new AssertionError(fi.packageName + " shown");
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	@Test
	public void doCleanupDeletesDalvikFilesCachesDeadFoldersAndAlwaysDeleteApks() throws Exception {
		Phone.fill("/data/dalvik-cache/data@app@com.gone.app-1.apk@classes.dex", 40000);
		Phone.fill("/data/data/com.dead.app/databases/db", 40000);
		Phone.install("com.big.app", Phone.apk("/data/app/com.big.app-1.apk", "com.big.app", "Big", false));
		Phone.fill("/data/data/com.big.app/cache/c", 400000);
		Phone.apk("/system/app/Bloat.apk", "com.bloat", "Bloat", false);
		// An empty file named Bloat.apk in allwaysdelete marks that system apk for deletion by
		// every cleanup.
		Phone.sh("mkdir -p '" + dir + "/allwaysdelete' && touch '" + dir + "/allwaysdelete/Bloat.apk'");
		myViewPagerAct a = Phone.startMain(0);
		List<Fileinfos> all = new ArrayList<Fileinfos>(a.CurrentAdapter().items);
		// The dalvik file, the dead data folder, the big cache and the always-delete apk make the
		// four cleanup rows.
		assertEquals(4, all.size());

		Phone.choose(a, 0, R.string.do_cleanup, all.toArray(new Fileinfos[0]));
		assertFalse(exists("/data/dalvik-cache/data@app@com.gone.app-1.apk@classes.dex"));
		assertFalse(exists("/data/data/com.dead.app"));
		assertFalse(exists("/data/data/com.big.app/cache/c"));
		assertFalse(exists("/system/app/Bloat.apk"));
		// Deleting from /system leaves exactly one safety copy.
		assertEquals(1, safetyCopies("Bloat.apk").size());
		assertEquals(0, a.CurrentAdapter().getCount());
	}

	@Test
	public void alwaysCheckForgetIgnoreAndDontAlwaysDeleteAreKeptForTheNextSearch() {
		Phone.fill("/data/data/com.dead.app/databases/db", 40000);
		Phone.install("com.big.app", Phone.apk("/data/app/com.big.app-1.apk", "com.big.app", "Big", false));
		Phone.fill("/data/data/com.big.app/cache/c", 400000);
		Phone.apk("/system/app/Bloat.apk", "com.bloat", "Bloat", false);
		Phone.sh("mkdir -p '" + dir + "/allwaysdelete' && touch '" + dir + "/allwaysdelete/Bloat.apk'");
		settings s = new settings(c);
		myViewPagerAct a = Phone.startMain(0);

		Phone.choose(a, 0, R.string.allways_check_this_item, Phone.row(a, "com.dead.app"));
		Phone.choose(a, 0, R.string.ignore_this_item, Phone.row(a, "com.big.app"));
		Phone.choose(a, 0, R.string.contextmenu_dont_allways_delete_this, Phone.row(a, "Bloat.apk"));
		// A remembered check lives in the preferences under remember: plus the item id, not in a
		// marker file.
		assertEquals(1, s.prefs.getInt("remember:4com.dead.app", 0));
		assertTrue(exists(dir + "/ignores/2com.big.app"));
		assertFalse(exists(dir + "/allwaysdelete/Bloat.apk"));
		assertNull(tools.FindFileInfo(a.CurrentAdapter().items, "com.big.app"));
		assertNull(tools.FindFileInfo(a.CurrentAdapter().items, "Bloat.apk"));

		refresh(a);
		assertTrue("remembered check", Phone.row(a, "com.dead.app").checked);
		assertNull("ignored stays hidden", tools.FindFileInfo(a.CurrentAdapter().items, "com.big.app"));
		assertNull(tools.FindFileInfo(a.CurrentAdapter().items, "Bloat.apk"));

		Phone.choose(a, 0, R.string.forget_this_item, Phone.row(a, "com.dead.app"));
		assertEquals(0, s.prefs.getInt("remember:4com.dead.app", 1));
		// With excludeIgnores off, the ignored cache row is listed again, so dont_ignore_this can
		// be chosen on it.
		s.prefs.edit().putInt("excludeIgnores", 0).commit();
		refresh(a);
		assertFalse(Phone.row(a, "com.dead.app").checked);
		Fileinfos cache = Phone.row(a, "com.big.app");
		assertTrue(cache.ignoreThis);
		Phone.choose(a, 0, R.string.dont_ignore_this, cache);
		assertFalse(exists(dir + "/ignores/2com.big.app"));
	}

	@Test
	public void appMovesUpdateDeleteAndAlwaysDeleteAndAFailingMoveLeavesTheRow() throws Exception {
		Phone.install("com.ex.tosys", Phone.apk("/data/app/com.ex.tosys-1.apk", "com.ex.tosys", "ToSys", false));
		Phone.fill("/data/dalvik-cache/data@app@com.ex.tosys-1.apk@classes.dex", 20000);
		Phone.install("com.ex.tovendor", Phone.apk("/data/app/com.ex.tovendor-1.apk", "com.ex.tovendor", "ToVendor", false));
		Phone.install("com.ex.todata", Phone.apk("/system/app/ToData.apk", "com.ex.todata", "ToData", false));
		Phone.apk("/system/app/Upd.apk", "com.ex.upd", "Upd", false);
		Phone.install("com.ex.upd", Phone.apk("/data/app/com.ex.upd-1.apk", "com.ex.upd", "Upd New", false));
		Phone.install("com.ex.del", Phone.apk("/system/app/Del.apk", "com.ex.del", "Del", true));
		Phone.fill("/system/app/Del.odex", 2000);
		Phone.install("com.ex.always", Phone.apk("/system/app/Always.apk", "com.ex.always", "Always", false));
		Phone.install("com.ex.gone", Phone.apk("/system/app/Gone.apk", "com.ex.gone", "Gone", false));
		// Both apks are read before any action, so the update and its safety copy can be compared
		// with the originals.
		byte[] upd = bytes("/data/app/com.ex.upd-1.apk"), oldUpd = bytes("/system/app/Upd.apk");
		myViewPagerAct a = Phone.startMain(2);

		Phone.choose(a, 2, R.string.move_app_to_system_app, Phone.row(a, "com.ex.tosys"));
		// rw-r--r-- is the chmod 644 that MoveAppToSystemOrVendor applies after copying.
		assertEquals("rw-r--r--", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/system/app/com.ex.tosys-1.apk"))));
		assertFalse(exists("/data/app/com.ex.tosys-1.apk"));
		assertFalse(exists("/data/dalvik-cache/data@app@com.ex.tosys-1.apk@classes.dex"));

		Phone.choose(a, 2, R.string.move_app_to_vendor_app, Phone.row(a, "com.ex.tovendor"));
		assertTrue(exists("/system/priv-app/com.ex.tovendor-1.apk"));
		assertFalse(exists("/data/app/com.ex.tovendor-1.apk"));

		Phone.choose(a, 2, R.string.move_app_to_data_app, Phone.row(a, "com.ex.todata"));
		assertTrue(exists("/data/app/ToData.apk"));
		assertFalse(exists("/system/app/ToData.apk"));

		Phone.choose(a, 2, R.string.update_system_file, Phone.row(a, "com.ex.upd"));
		assertArrayEquals(upd, bytes("/system/app/Upd.apk"));
		assertFalse(exists("/data/app/com.ex.upd-1.apk"));
		// The safety copy holds the replaced system apk's old bytes.
		assertArrayEquals(oldUpd, bytes(safetyCopies("Upd.apk").get(0)));

		Phone.choose(a, 2, R.string.delete_system_apk, Phone.row(a, "com.ex.del"));
		assertFalse(exists("/system/app/Del.apk"));
		// The apk's .odex is removed with it.
		assertFalse(exists("/system/app/Del.odex"));
		assertEquals(1, safetyCopies("Del.apk").size());
		assertNull(tools.FindFileInfo(a.CurrentAdapter().items, "com.ex.del"));

		Phone.choose(a, 2, R.string.allways_delete_this_systemapk, Phone.row(a, "com.ex.always"));
		assertTrue(exists(dir + "/allwaysdelete/Always.apk"));

		// Deleting the apk behind the row's back makes MoveAppToData's copy fail.
		new File("/system/app/Gone.apk").delete();
		ShadowLog.clear();
		Fileinfos gone = Phone.row(a, "com.ex.gone");
		Phone.choose(a, 2, R.string.move_app_to_data_app, gone);
		// A failed move leaves moved false and both paths unchanged.
		assertFalse(gone.moved);
		assertEquals("/system/app/Gone.apk", gone.SystemPath.fullFileName());
		assertNull(gone.DataPath);
		boolean reported = false;
		// Success needs an error-level log entry that names the missing apk.
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) reported |= l.type == Log.ERROR && l.msg.contains("/system/app/Gone.apk");
		assertTrue("the failed copy is logged", reported);
	}

	@Test
	public void freezeByRenameAndDisableThenUnfreezeFromTheFrozenTab() throws Exception {
		Phone.install("com.ex.frz", Phone.apk("/system/app/Freeze.apk", "com.ex.frz", "Frz", false));
		Phone.install("com.ex.off", Phone.apk("/data/app/com.ex.off-1.apk", "com.ex.off", "Off", false));
		myViewPagerAct a = Phone.startMain(2);

		Phone.choose(a, 2, R.string.rename_apk, Phone.row(a, "com.ex.frz"));
		// Renaming appends an underscore, which is what unfreeze later removes.
		assertTrue(exists("/system/app/Freeze.apk_"));
		assertFalse(exists("/system/app/Freeze.apk"));
		Phone.menuChoose(a, 2, "com.ex.off", "Disable app");
		assertTrue(Phone.sh("cat /data/system/pm.state").contains("disabled com.ex.off"));
		refresh(a);
		// A disabled package with no running process drops off the apps tab.
		assertNull("a disabled app that doesn't run is not listed", tools.FindFileInfo(a.CurrentAdapter().items, "com.ex.off"));

		a.onMyOptionsItemSelected(R.string.tab_title_frozen);
		Phone.waitForSearch(a);
		Phone.choose(a, 3, R.string.unfreeze_system_apk, Phone.row(a, "com.ex.frz"));
		assertTrue(exists("/system/app/Freeze.apk"));
		assertFalse(exists("/system/app/Freeze.apk_"));
		Phone.menuChoose(a, 3, "com.ex.off", "Unfreeze");
		refresh(a);
		assertNull(tools.FindFileInfo(a.CurrentAdapter().items, "com.ex.off"));
		a.onMyOptionsItemSelected(R.string.tab_title_apps);
		refresh(a);
		assertFalse(Phone.row(a, "com.ex.off").isDisabled);
	}

	@Test
	public void createOdexRemovesClassesDexAndAlignsAndDeleteDeodexOdex() throws Exception {
		Phone.install("com.ex.odx", Phone.apk("/system/app/Odx.apk", "com.ex.odx", "Odx", true));
		Phone.install("com.ex.deo", Phone.apk("/system/app/Deo.apk", "com.ex.deo", "Deo", true));
		Phone.fill("/system/app/Deo.odex", 2000);
		// The two odex options are stored as ints, with 1 meaning on.
		new settings(c).prefs.edit().putInt("RemoveClassesDexOnOdex", 1).putInt("ZipAlingAfterRemoveClasses", 1).commit();
		myViewPagerAct a = Phone.startMain(2);

		Phone.choose(a, 2, R.string.create_odex_file, Phone.row(a, "com.ex.odx"));
		assertEquals("dex\n", new String(bytes("/system/app/Odx.odex")));
		assertFalse(Phone.sh("unzip -l /system/app/Odx.apk").contains("classes.dex"));
		// zipalign -c 4 only verifies the alignment, and echo prints only when the check passes.
		assertTrue(Phone.sh("zipalign -c 4 /system/app/Odx.apk && echo aligned").contains("aligned"));

		Phone.choose(a, 2, R.string.menu_delete_deodex_odexfile, Phone.row(a, "com.ex.deo"));
		assertFalse(exists("/system/app/Deo.odex"));
		// Deleting the odex leaves the apk it belongs to.
		assertTrue(exists("/system/app/Deo.apk"));
	}

	@Test
	public void suHideUnhideAndKillTaskOnTheTasksTab() {
		int uid = Phone.install("com.ex.killme", Phone.apk("/data/app/com.ex.killme-1.apk", "com.ex.killme", "Example", false)).applicationInfo.uid;
		// a process that has used CPU, so dumpsys cpuinfo lists it too
		int pid = Integer.parseInt(Phone.sh("bash -c 'exec -a com.ex.killme bash -c \"for ((i=0;i<200000;i++)); do :; done; exec -a com.ex.killme sleep 600\"'"
				+ " >/dev/null 2>&1 & echo $!").trim());
		try {
			Phone.running("com.ex.killme", pid);
			myViewPagerAct a = Phone.startMain(1);
			Fileinfos app = Phone.row(a, "com.ex.killme");

			Phone.choose(a, 1, R.string.menu_add_suhide, app);
			assertTrue(Phone.sh("/su/suhide/list").contains("" + uid));
			Phone.choose(a, 1, R.string.menu_add_suunhide, app);
			assertFalse(Phone.sh("/su/suhide/list").contains("" + uid));

			assertTrue(Phone.alive(pid));
			Phone.choose(a, 1, R.string.kill_task, app);
			Phone.sleep(300);
			assertFalse("killed", Phone.alive(pid));
		} finally {
			Phone.sh("kill " + pid + " 2>/dev/null");
		}
	}

	@Test
	public void taskActionsServiceStatesSwitchToDetailsIgnoreRunningAndHibernate() {
		PackageInfo pi = Phone.install("com.ex.tsk", Phone.apk("/data/app/com.ex.tsk-1.apk", "com.ex.tsk", "Tsk", false));
		shadowOf(c.getPackageManager()).addOrUpdateService(Phone.component(new ServiceInfo(), pi, "SyncService"));
		ActivityInfo main = Phone.component(new ActivityInfo(), pi, "Main");
		shadowOf(c.getPackageManager()).addOrUpdateActivity(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(c.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.ex.tsk", main.name), launcher);
		int pid = Phone.process("com.ex.tsk");
		try {
			ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
			s.service = new ComponentName("com.ex.tsk", "com.ex.tsk.SyncService");
			s.pid = pid;
			// The running service reuses the package's pid, so the tasks tab shows a service row
			// for it.
			shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(s));
			Phone.running("com.ex.tsk", pid);
			myViewPagerAct a = Phone.startMain(1);
			Fileinfos svc = null;
			// The last row with a ServiceName is the SyncService row.
			for (Fileinfos f : a.CurrentAdapter().items) if (f.ServiceName != null) svc = f;

			Phone.choose(a, 1, R.string.disable_service, svc);
			assertTrue(Phone.sh("cat /data/system/pm.state").contains("disabled com.ex.tsk/com.ex.tsk.SyncService"));
			a.onMyOptionsItemSelected(R.string.tab_title_frozen);
			Phone.waitForSearch(a);
			List<String> offered = new ArrayList<String>();
			ScreensTest.menu(ScreensTest.longPress(a, 3, "com.ex.tsk"), null, offered);
			// A disabled service is offered only Enable service on the frozen tab.
			assertTrue(offered.toString(), offered.contains("Enable service") && !offered.contains("Disable service"));
			Phone.menuChoose(a, 3, "com.ex.tsk", "Enable service");
			assertTrue(Phone.sh("cat /data/system/pm.state").contains("enabled com.ex.tsk/com.ex.tsk.SyncService"));
			a.onMyOptionsItemSelected(R.string.tab_title_tasks);
			refresh(a);

			Phone.choose(a, 1, R.string.switchto_launch_app, Phone.row(a, "com.ex.tsk"));
			// Switch-to starts the launcher activity registered above.
			assertEquals(new ComponentName("com.ex.tsk", "com.ex.tsk.Main"), shadowOf(a).getNextStartedActivity().getComponent());
			Phone.choose(a, 1, R.string.menu_show_applicationdetails, Phone.row(a, "com.ex.tsk"));
			Intent details = shadowOf(a).getNextStartedActivity();
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
			assertEquals("package:com.ex.tsk", details.getDataString());

			Phone.choose(a, 1, R.string.menu_ignore_this_running, Phone.row(a, "com.ex.tsk"));
			assertTrue(exists(dir + "/ignoresrunning/com.ex.tsk"));
			refresh(a);
			assertNull("ignored running hides", tools.FindFileInfo(a.CurrentAdapter().items, "com.ex.tsk"));
			a.onMyOptionsItemSelected(R.string.tab_title_apps);
			Phone.waitForSearch(a);
			Phone.choose(a, 2, R.string.menu_dont_ignore_this_running, Phone.row(a, "com.ex.tsk"));
			assertFalse(exists(dir + "/ignoresrunning/com.ex.tsk"));
			a.onMyOptionsItemSelected(R.string.tab_title_tasks);
			refresh(a);

			Phone.choose(a, 1, R.string.hibernate_app, Phone.row(a, "com.ex.tsk"));
			// Hibernating writes a marker named after the package into the hibernates folder and
			// force-stops it.
			assertTrue(exists("/sdcard/.TorveZo_Backup/hibernates/com.ex.tsk"));
			Phone.sleep(300);
			assertFalse("force-stopped", Phone.alive(pid));
			refresh(a);
			// The row text shows the hibernate state between bars until unhibernate removes the
			// marker.
			assertTrue(rowText(a, Phone.row(a, "com.ex.tsk")).contains("| hibernate |"));
			Phone.choose(a, 1, R.string.unhibernate_app, Phone.row(a, "com.ex.tsk"));
			assertFalse(exists("/sdcard/.TorveZo_Backup/hibernates/com.ex.tsk"));
			refresh(a);
			assertFalse(rowText(a, Phone.row(a, "com.ex.tsk")).contains("| hibernate |"));
		} finally {
			Phone.sh("kill " + pid + " 2>/dev/null");
		}
	}

	@Test
	public void moveToSdcardOrInternalReinstallAndUninstallOrUninstallUpdate() {
		for (String p : new String[] { "com.ex.tosd", "com.ex.reins", "com.ex.unin" })
			Phone.install(p, Phone.apk("/data/app/" + p + "-1.apk", p, p, false));
		Phone.apk("/system/app/UnUpd.apk", "com.ex.unupd", "UnUpd", false);
		Phone.install("com.ex.unupd", Phone.apk("/data/app/com.ex.unupd-1.apk", "com.ex.unupd", "UnUpd", false));
		myViewPagerAct a = Phone.startMain(2);

		Phone.choose(a, 2, R.string.move_app_to_sdcard, Phone.row(a, "com.ex.tosd"));
		assertFalse(exists("/data/app/com.ex.tosd-1.apk"));
		refresh(a);
		// After the move to sdcard, the next search finds the apk under /mnt/asec as pkg.apk.
		assertEquals("/mnt/asec/com.ex.tosd-1/pkg.apk", Phone.row(a, "com.ex.tosd").SdcardPath.fullFileName());
		Phone.menuChoose(a, 2, "com.ex.tosd", "Move app to internal");
		assertFalse(exists("/mnt/asec/com.ex.tosd-1"));
		refresh(a);
		assertEquals("/data/app/com.ex.tosd-1.apk", Phone.row(a, "com.ex.tosd").ApkFile().fullFileName());
		Phone.choose(a, 2, R.string.menu_reinstall_apk, Phone.row(a, "com.ex.reins"));
		String pm = Phone.sh("cat /data/system/pm.state");
		// pm.state records the install location: internal from -f for the move back, auto for a
		// plain reinstall.
		assertTrue(pm, pm.contains("installed com.ex.tosd internal /data/app/com.ex.tosd-1.apk"));
		assertTrue(pm, pm.contains("installed com.ex.reins auto /data/app/com.ex.reins-1.apk"));

		Phone.choose(a, 2, R.string.uninstall_app, Phone.row(a, "com.ex.unin"));
		Intent del = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:com.ex.unin", del.getDataString());
		// An uninstall drops the row at once, while uninstalling an update keeps the row and marks
		// it as system.
		assertNull(tools.FindFileInfo(a.CurrentAdapter().items, "com.ex.unin"));
		Fileinfos upd = Phone.row(a, "com.ex.unupd");
		Phone.choose(a, 2, R.string.uninstall_update, upd);
		del = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:com.ex.unupd", del.getDataString());
		assertTrue(rowText(a, upd).contains("| system |"));
	}
}
