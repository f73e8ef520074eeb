/*
 * Drives backups end to end on the device tree that Phone lays on the host. Apps are installed
 * through Phone, and each test then acts through the main screen's fragments or BackupImporter.
 * Results are checked with shell commands: folder listings, archive contents and the owner uid of
 * restored files. setUp lays an empty tree with no app size limit before every test and then reads
 * the backup root from IO. Every backup lives under that root as dir/pkg/, and every path check
 * builds on that layout.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.Elvazo.Inteks.org.root;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Backups (job 12): backup, restore from a folder and from a sent archive, send, delete; through IO on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * Package used by the restore, send and delete tests; the backups tab test installs its own
	 * three.
	 */
	static final String P = "com.example.kept";
	Context c;
	/**
	 * Read in setUp after the tree is laid, and reused by every path check below.
	 */
	String dir;

	@Before
	public void setUp() {
		Phone.layWithoutSizeLimit();
		c = RuntimeEnvironment.getApplication();
		dir = new IO(c, new root(c)).TorveZoDir();
	}

	/** An installed data app with a file in its /data/data folder; returns its uid. */
	static int app(String pkg) {
		// The uid comes from Phone.install, so a later data() call can compare the file owner
		// against it.
		int uid = Phone.install(pkg, Phone.apk("/data/app/" + pkg + "-1.apk", pkg, "Label " + pkg, true)).applicationInfo.uid;
		Phone.write("/data/data/" + pkg + "/files/f", "kept");
		return uid;
	}

	/** BackupImporter started with the intent, the offer tapped, run until its ready dialog, which is closed. */
	void restore(Intent in, int offer) throws Exception {
		// Each run gets its own copy of the intent, so one intent can be replayed for several
		// restores in a test.
		BackupImporter b = Robolectric.buildActivity(BackupImporter.class, new Intent(in)).setup().get();
		ListView lv = (ListView) b.findViewById(R.id.proflistView);
		int i = 0;
		while (!lv.getAdapter().getItem(i).equals(c.getString(offer))) i++;
		// Recorded so waitForAlert skips any dialog already open and waits for the one this tap
		// brings up.
		Dialog before = ShadowDialog.getLatestDialog();
		lv.performItemClick(null, i, i);
		Phone.waitForAlert(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the finish that the button triggers run before isFinishing is checked.
		Phone.idle();
		assertTrue(b.isFinishing());
	}

	/** The data file of pkg and its owner, as the phone has them. */
	static String data(String pkg) {
		// Prints the contents, then a space and the owner uid, e.g. "kept 10123\n". The [ -f ]
		// test stops the chain when the file is absent, so nothing is printed then.
		return Phone.sh("f=/data/data/" + pkg + "/files/f; [ -f $f ] && cat $f && stat -c ' %u' $f");
	}

	@Test
	public void backupFullDataOnlyAndRememberKeepTheirFilesAndTheBackupsTabListsThem() throws Exception {
		// Index i of pkgs, entries and kept belongs to one package, so the three arrays must keep
		// the same length and order.
		String[] pkgs = { "com.example.full", "com.example.data", "com.example.remember" };
		int[] entries = { R.string.full_backup, R.string.appdata_only, R.string.just_remember_this_app };
		for (String p : pkgs) app(p);
		myViewPagerAct a = Phone.startMain(2);
		String[] labels = new String[3];
		for (int i = 0; i < 3; i++) {
			Fileinfos row = Phone.row(a, pkgs[i]);
			labels[i] = row.label;
			Phone.choose(a, 2, entries[i], row);
		}

		// Expected suffixes as ls sorts them: a full backup keeps the apk, a data-only backup
		// drops it, and remember keeps only the label and icon. Only the first two therefore have
		// an archive to open.
		String[] kept = { ".apk .label .png .tar.gz", ".label .png .tar.gz", ".label .png" };
		for (int i = 0; i < 3; i++) {
			String p = pkgs[i], folder = dir + "/" + p + "/";
			// sed strips the leading package name from each file and xargs joins the rest on one
			// line; com.example.data.label becomes .label.
			assertEquals(kept[i], Phone.sh("cd " + folder + " && ls | sed 's/^" + p + "//' | xargs").trim());
			assertEquals(labels[i], Phone.sh("cat " + folder + p + ".label").trim());
			assertTrue(new File(folder + p + ".png").length() > 0);
			// tar -O prints the archived file to stdout, so the archive must hold the data under
			// pkg/files/f.
			if (i < 2) assertEquals("kept", Phone.sh("tar -xzOf " + folder + p + ".tar.gz " + p + "/files/f"));
		}
		// cmp prints nothing when the files match, so the kept apk must be a byte copy of the
		// installed one.
		assertEquals("", Phone.sh("cmp " + dir + "/com.example.full/com.example.full.apk /data/app/com.example.full-1.apk"));

		a.onMyOptionsItemSelected(R.string.tab_title_backup);
		Phone.waitForSearch(a);
		List<String> rows = Phone.rows(a);
		// Sorted so the rows line up as data, full, remember, whatever order the tab lists them
		// in.
		rows.sort(null);
		assertEquals(3, rows.size());
		// Phone.rows puts " | " after every visible text, so the backup kind shows up framed by
		// separators.
		assertTrue(rows.get(0), rows.get(0).contains("com.example.data") && rows.get(0).contains("| backup data |"));
		assertTrue(rows.get(1), rows.get(1).contains("com.example.full") && rows.get(1).contains("| backup apk+data |"));
		assertTrue(rows.get(2), rows.get(2).contains("com.example.remember") && rows.get(2).contains("| backup remember |"));
	}

	@Test
	public void restoreFromAFolderAppAndDataDataOnlyAppOnly() throws Exception {
		// Only the apk and data files exist for P. It is never registered, so the restores below
		// must install it.
		String apk = Phone.apk("/data/app/" + P + "-1.apk", P, "Label " + P, true);
		Phone.write("/data/data/" + P + "/files/f", "kept");
		Phone.backup(P, "Label " + P);
		Phone.sh("rm -rf " + apk + " /data/data/" + P);
		myViewPagerAct a = Phone.startMain(4);
		Phone.choose(a, 4, R.string.restore_backup, Phone.row(a, P));
		// The restore entry starts BackupImporter; its intent is kept and replayed for each offer.
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(BackupImporter.class.getName(), in.getComponent().getClassName());
		int[] offers = { R.string.restore_app_and_data, R.string.restore_data_only, R.string.restore_app_only };
		for (int o : offers) {
			// Each offer starts from an empty device for P, so the checks see only what that offer
			// restored.
			Phone.sh("rm -rf /data/data/" + P + " " + apk);
			restore(in, o);
			assertEquals(o != R.string.restore_data_only, new File(apk).exists());
			// Read after the restore, so the owner check follows the uid the package got at
			// install.
			int uid = c.getPackageManager().getApplicationInfo(P, 0).uid;
			// 10000 is the first Android application uid.
			assertTrue("an app uid, not root's", uid >= 10000);
			// App-only restores no data, so data() prints nothing.
			assertEquals(o != R.string.restore_app_only ? "kept " + uid + "\n" : "", data(P));
		}
		// Pausing and resuming rebuilds the list. It must still hold the three offers plus a
		// fourth, which is tapped at index 3.
		ActivityController<BackupImporter> ctl = Robolectric.buildActivity(BackupImporter.class, new Intent(in)).setup().pause().resume();
		ListView lv = (ListView) ctl.get().findViewById(R.id.proflistView);
		assertEquals("four offers after a resume", 4, lv.getAdapter().getCount());
		Dialog before = ShadowDialog.getLatestDialog();
		lv.performItemClick(null, 3, 3);
		assertTrue(ctl.get().isFinishing());
		assertSame("Cancel restores nothing", before, ShadowDialog.getLatestDialog());
		// A broken apk in the backup folder must not stop a data-only restore.
		Phone.write(dir + "/" + P + "/" + P + ".apk", "not an apk");
		Phone.sh("rm -rf /data/data/" + P);
		restore(in, R.string.restore_data_only);
		assertTrue(data(P).startsWith("kept "));
		a.onMyOptionsItemSelected(R.string.tab_title_apps);
		Phone.waitForSearch(a);
		// The label is read from the restored apk, with its version name appended.
		assertEquals("Label " + P + " 1.0", Phone.row(a, P).label);
	}

	@Test
	public void sendMailsTheArchiveAndRestoringFromItInstallsAppAndData() throws Exception {
		int uid = app(P);
		Phone.backup(P, "Label " + P);
		myViewPagerAct a = Phone.startMain(4);
		Phone.choose(a, 4, R.string.send_backup, Phone.row(a, P));
		// The started intent carries the mail intent in EXTRA_INTENT, which is unwrapped here.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String archive = dir + "/send/" + P + "_backup.tar.gz";
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(Arrays.asList(Uri.parse("file://" + archive)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// With the backup folder and data gone, the sent archive is the only source left for the
		// restore.
		Phone.sh("rm -rf " + dir + "/" + P + " /data/data/" + P);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(archive)), "application/gzip");
		// The manifest must route a gzip VIEW intent to BackupImporter.
		ResolveInfo ri = c.getPackageManager().resolveActivity(view, 0);
		assertEquals(BackupImporter.class.getName(), ri.activityInfo.name);
		// With the apk removed too, the app-and-data offer has to install from the archive.
		Phone.sh("rm /data/app/" + P + "-1.apk");
		restore(view.setClassName(c, ri.activityInfo.name), R.string.restore_app_and_data);
		assertTrue(Phone.sh("cat /data/system/pm.state").contains("installed " + P + " auto /data/app/" + P + "-1.apk"));
		assertTrue(new File("/data/app/" + P + "-1.apk").exists());
		assertEquals("kept " + uid + "\n", data(P));
		// No /sdcard/import folder for P may remain after the restore.
		assertFalse(new File("/sdcard/import/" + P).exists());
	}

	@Test
	public void deleteBackupRemovesItsFolderAndItsRow() throws Exception {
		app(P);
		Phone.backup(P, "Label " + P);
		myViewPagerAct a = Phone.startMain(4);
		// The backups tab lists the one backup made above before the delete runs.
		assertEquals(1, a.CurrentAdapter().getCount());
		Phone.choose(a, 4, R.string.delete_backup, Phone.row(a, P));
		assertFalse(new File(dir + "/" + P).exists());
		assertEquals(0, a.CurrentAdapter().getCount());
	}
}
