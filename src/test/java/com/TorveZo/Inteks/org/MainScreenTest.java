/*
 * Checks the main screen's own controls against two installed apps: a user app with a padded,
 * larger apk and a system app with an odex beside it. Each test opens the screen on a chosen tab
 * with Phone.startMain and reads state back from views, the current adapter's rows or files on the
 * device. Options-menu picks go through menu(), which replays the ContextMenuView round trip the
 * activity starts and delivers its result the way the system would. Process tests start named host
 * processes with Phone.process and kill them in finally.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.Elvazo.Inteks.org.root;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The main screen: free-space texts, details panel, filter box and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/** The rows' labels, read from their apks. */
	static final String ALPHA = "Notes 1.0", EMAIL = "Email 1.0";

	/** A bigger data app and a system app with an odex (com.android.email: safe to remove in database.xml); no app runs. */
	@Before
	public void setUp() {
		Phone.layWithoutSizeLimit();
		// No process is listed, so the fast reboot test adds its own.
		Phone.running(null, 0);
		// 300000 padded bytes make alpha the bigger app, which the size sort relies on.
		Phone.install("com.example.alpha", Phone.pad(Phone.apk("/data/app/com.example.alpha-1.apk", "com.example.alpha", "Notes", true), 300000));
		// A /system path makes install flag Email as a system app. Its odex file is what the
		// "odex" filter matches.
		Phone.install("com.android.email", Phone.apk("/system/app/Email.apk", "com.android.email", "Email", false));
		Phone.fill("/system/app/Email.odex", 2000);
	}

	/** The labels of the rows the current list shows, in order. */
	static List<String> rows(myViewPagerAct m) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < m.CurrentAdapter().getCount(); i++) l.add(m.CurrentAdapter().getItem(i).label);
		return l;
	}

	static List<String> sorted(List<String> l) {
		// Sorts a copy, so order-free comparisons leave the caller's list untouched.
		l = new ArrayList<String>(l);
		Collections.sort(l);
		return l;
	}

	@Test
	public void freeSpaceTextsAndDetailsPanel() {
		myViewPagerAct m = Phone.startMain(2);
		TextView data = (TextView) m.findViewById(R.id.DataInfoText);
		// main screens left by earlier tests run their own timers on the same static request: ask until this one's answers
		Phone.until(10000, () -> {
			if (data.getText().toString().startsWith("Data:")) return true;
			myViewPagerAct.updateSpaceUsage = true;
			return false;
		});
		String text = data.getText().toString();
		assertTrue(text, text.matches("Data:[0-9.]+[GM]B?"));
		// Converts the shown size to KB: "Data:1.5GB" gives 1.5 * 1024 * 1024 = 1572864, and
		// "Data:800MB" gives 800 * 1024 = 819200.
		double kb = Double.parseDouble(text.replaceAll("[^0-9.]", "")) * 1024 * (text.contains("G") ? 1024 : 1);
		// The fourth column of busybox df's last line is the free space in 1K blocks; the screen's
		// value must match it within 5%.
		double dfFree = Double.parseDouble(Phone.sh("busybox df /data | tail -1").trim().split("\\s+")[3]);
		assertEquals(dfFree, kb, dfFree * 0.05);
		// The system label may be shortened to Sys.
		assertTrue(((TextView) m.findViewById(R.id.SystemInfoText)).getText().toString().matches("(System|Sys):[0-9.]+[GM]B?"));

		View details = m.findViewById(R.id.infopanellayout);
		assertEquals(View.GONE, details.getVisibility());
		// The first tap opens the details panel; the second tap closes it again.
		data.performClick();
		assertEquals(View.VISIBLE, details.getVisibility());
		assertTrue(((TextView) m.findViewById(R.id.txInfoPanelDetails)).getText().toString().contains("/data size="));
		data.performClick();
		assertEquals(View.GONE, details.getVisibility());
	}

	@Test
	public void filterBoxNarrowsTheListByItsRules() {
		myViewPagerAct m = Phone.startMain(2);
		View panel = m.findViewById(R.id.filterpanel);
		assertEquals(View.GONE, panel.getVisibility());
		m.findViewById(R.id.dofilterbutton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		TextView box = (TextView) m.findViewById(R.id.txAppsfilter);
		// Each case is a filter text followed by the labels it must leave. Matching ignores case
		// and covers package names ("example alpha"); words combine by AND and "or" joins
		// alternatives. A leading - or ! excludes; "odex" and "safe" match only the system app.
		String[][] cases = { { "" , ALPHA, EMAIL }, { "Alpha", ALPHA }, { "example alpha", ALPHA }, { "alpha or email", ALPHA, EMAIL },
				{ "-alpha", EMAIL }, { "!alpha", EMAIL }, { "email -odex" }, { "odex", EMAIL }, { "safe", EMAIL } };
		for (String[] c : cases) {
			box.setText(c[0]);
			// Sleeping and then idling gives any delayed filtering time to run before the rows are
			// read.
			Phone.sleep(700);
			Phone.idle();
			assertEquals("filter '" + c[0] + "'", sorted(Arrays.asList(c).subList(1, c.length)), sorted(rows(m)));
		}
		m.findViewById(R.id.filterbutton).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	/**
	 * Opens the options menu as the dots do, picks the entries with these texts in ContextMenuView and hands
	 * its result back; returns the entries shown at the last pick.
	 */
	static List<String> menu(myViewPagerAct m, String... picks) {
		// This call must start ContextMenuView for a result, which is checked next.
		m.onCreateOptionsMenu(new PopupMenu(m, m.findViewById(R.id.menuProbs)).getMenu());
		ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(ContextMenuView.class.getName(), req.intent.getComponent().getClassName());
		ContextMenuView cm = Robolectric.buildActivity(ContextMenuView.class, req.intent).setup().get();
		ListView list = (ListView) cm.findViewById(R.id.proflistView);
		List<String> shown = new ArrayList<String>();
		for (String pick : picks) {
			shown.clear();
			// Entries are maps whose "text" value is what the user reads.
			for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("text").toString());
			assertTrue(pick + " in " + shown, shown.contains(pick));
			// The list is read again before every pick because a pick such as Tabs replaces the
			// entries.
			list.performItemClick(null, shown.indexOf(pick), 0);
		}
		// Whatever result ContextMenuView set is delivered to the main screen under the original
		// request.
		shadowOf(m).receiveResult(req.intent, shadowOf(cm).getResultCode(), shadowOf(cm).getResultIntent());
		Phone.idle();
		return shown;
	}

	@Test
	public void menuSortsRefreshesAndSwitchesTabs() {
		myViewPagerAct m = Phone.startMain(2);
		assertEquals(Arrays.asList("Tabs", "Refresh", "Sort by name", "Sort by size", "Sort by state", "Sort default", "Fast reboot",
				"Reboot", "Reboot to recovery", "Save battery stats", "Send logcat dump", "Help", "Quit"), menu(m, "Sort by name"));
		// By name, Email sorts before Notes, which is alpha's label.
		assertEquals(Arrays.asList(EMAIL, ALPHA), rows(m));
		menu(m, "Sort by size");
		// Alpha's padded apk puts it first by size, and the choice is stored in settings for the
		// apps list.
		assertEquals(Arrays.asList(ALPHA, EMAIL), rows(m));
		assertEquals(sortType.BySize, new settings(m).GetCurrentSortType(listType.apps));
		Fileinfos busy = new Fileinfos(), calm = new Fileinfos();
		busy.packageName = "com.busy";
		calm.packageName = "com.calm";
		busy.CpuUsage = 0.7f;
		calm.CpuUsage = 0.3f;
		// For tasks the default order puts higher CpuUsage first, so 0.7 against 0.3 compares
		// negative.
		assertTrue("more cpu first by default", new FileinfosComparer(sortType.Default, listType.tasks).compare(busy, calm) < 0);

		// Installed after the first search, so only a fresh search lists it.
		Phone.install("com.example.gamma", Phone.apk("/data/app/com.example.gamma-1.apk", "com.example.gamma", "Gamma", false));
		menu(m, "Refresh");
		Phone.waitForSearch(m);
		assertEquals("a new search lists the new app", sorted(Arrays.asList(ALPHA, EMAIL, "Gamma 1.0")), sorted(rows(m)));

		// Tabs lists the six tab names, and picking Frozen moves the pager to page 3.
		assertEquals(Arrays.asList("Cleanup", "Tasks", "Apps", "Frozen", "Backups", "Settings"), menu(m, "Tabs", "Frozen"));
		assertEquals(3, Phone.pager(m).getCurrentItem());
	}

	@Test
	public void menuRebootsAndSavesBatteryStats() {
		myViewPagerAct m = Phone.startMain(3);
		menu(m, "Reboot");
		menu(m, "Reboot to recovery");
		// Each reboot entry adds its command line to reboot.log.
		assertEquals("reboot\nreboot recovery\n", Phone.sh("cat /data/system/reboot.log"));

		// Host processes carry the app's name and system_server's name, so the fast reboot can
		// find them.
		int app = Phone.process("com.example.alpha"), server = Phone.process("system_server");
		try {
			Phone.running("com.example.alpha", app);
			menu(m, "Fast reboot");
			Phone.sleep(300);
			assertFalse("the app's process is killed", Phone.alive(app));
			assertFalse("system_server is killed", Phone.alive(server));
			// Fast reboot adds nothing to reboot.log.
			assertEquals("reboot\nreboot recovery\n", Phone.sh("cat /data/system/reboot.log"));
		} finally {
			// Both processes are killed even when an assertion fails.
			Phone.sh("kill " + app + " " + server);
		}

		menu(m, "Save battery stats");
		assertTrue(new File("/sdcard/batterystats.txt").exists());
	}

	@Test
	public void quitEndsTheAppsProcessAndNothingWaits() {
		int app = Phone.process("app_process");
		try {
			// Robolectric reports this pid as the app's own, so Quit ends the host process.
			ShadowProcess.setPid(app);
			myViewPagerAct m = Phone.startMain(5);
			menu(m, "Quit");
			assertFalse("the app's process is ended", Phone.alive(app));
			// The root shell must outlive Quit and still run commands.
			assertEquals("the root shell still answers", "ok", new root(m).sexec("echo ok").Result.trim());
		} finally {
			Phone.sh("kill " + app + " 2>/dev/null");
		}
	}
}
