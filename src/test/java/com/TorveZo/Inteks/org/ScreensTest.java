/*
 * Drives the main pager activity the way a user would and checks what each choice starts or
 * changes. longPress, menu and choose form one chain. longPress captures the intent the pager
 * starts for result when a row is long-pressed. menu builds that ContextMenuView and taps entries
 * until the wanted text. choose hands the menu's result back through receiveResult, so the tab's
 * fragment acts on it. Each test first registers components with spm or lays files and processes,
 * then starts the pager on a tab and asserts on the activity started, on pm.state or on the file
 * system.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The autoruns screen, the context menus of the lists, the look-ups and the logcat dump. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	Context c;
	/**
	 * Shadow of the application's package manager, used to register receivers, activities,
	 * services and their intent filters, which the tabs and the autoruns screen then read back.
	 */
	ShadowPackageManager spm;

	@Before
	public void setUp() {
		Phone.layWithoutSizeLimit();
		c = RuntimeEnvironment.getApplication();
		spm = shadowOf(c.getPackageManager());
	}

	/**
	 * A null m starts a fresh pager on tab. Otherwise the open pager is switched to tab and the
	 * test waits for that tab's search. This lets the context-menu test keep one activity across
	 * all its cases.
	 */
	static myViewPagerAct startOn(myViewPagerAct m, int tab) {
		if (m == null) return Phone.startMain(tab);
		m.setCurrentTabPage(tab);
		Phone.waitForSearch(m);
		return m;
	}

	/** Long-presses the row of pkg on the tab and returns ContextMenuView's start. */
	static Intent longPress(myViewPagerAct m, int tab, String pkg) {
		ListView lv = Phone.tabFragment(m, tab).items;
		// The list is measured and laid out 4000 pixels tall so that its rows exist as child
		// views. An unlaid ListView has no children, so getChildAt would give nothing to
		// long-press.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 4000);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (pkg.equals(((Fileinfos) lv.getAdapter().getItem(i)).packageName)) {
				// Children are indexed from the first visible position, so the adapter index is
				// shifted by it before the child is taken.
				lv.showContextMenuForChild(lv.getChildAt(i - lv.getFirstVisiblePosition()));
				return shadowOf(m).getNextStartedActivityForResult().intent;
			}
		// Reached only when no adapter item carries the package name; the failure message names
		// it.
		fail(pkg + " not listed");
		return null;
	}

	static String text(ContextMenuView v, int i) {
		// Each menu row is an adapter map whose "text" key holds the shown label; i is the adapter
		// position.
		return ((Map<?, ?>) ((ListView) v.findViewById(R.id.proflistView)).getAdapter().getItem(i)).get("text").toString();
	}

	/**
	 * Taps by adapter position with no view, passing the position as the id as well.
	 */
	static void click(ContextMenuView v, int i) {
		((ListView) v.findViewById(R.id.proflistView)).performItemClick(null, i, i);
	}

	/**
	 * Goes through ContextMenuView as a user does, each entry and each submenu opened: adds what it
	 * shows to seen, or taps want and returns the menu.
	 */
	static ContextMenuView menu(Intent in, String want, List<String> seen) {
		ContextMenuView v = null;
		// The outer index walks the top-level entries. The menu is rebuilt whenever the previous
		// tap finished it, then entry i is read, recorded and tapped. If the tap left the activity
		// open, a submenu is now shown: its entries are scanned and then the menu is backed out
		// of. With want null, every entry and submenu entry ends up in seen and null is returned.
		// The context-menu test relies on that full walk.
		for (int i = 0; v == null || i < v.data.size(); i++) {
			// A tapped entry that closes the menu leaves a finished activity, so a new one is
			// built from a copy of in before the next entry is read.
			if (v == null || v.isFinishing()) v = Robolectric.buildActivity(ContextMenuView.class, new Intent(in)).setup().get();
			String t = text(v, i);
			seen.add(t);
			click(v, i);
			// A top-level match returns right after its tap, so the caller can read the result the
			// menu set for that entry.
			if (t.equals(want)) return v;
			if (!v.isFinishing()) {
				for (int j = 0; j < v.data.size(); j++) {
					seen.add(text(v, j));
					if (text(v, j).equals(want)) {
						click(v, j);
						return v;
					}
				}
				// Back is sent so that the next outer index is read from the top-level list. If
				// back finishes the activity, the next pass rebuilds it.
				v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		}
		// Only a search for a named entry fails here; a full walk with want null ends normally and
		// returns null.
		if (want != null) fail(want + " not in " + seen);
		return null;
	}

	/** Chooses text from the row's context menu; the choice comes back to the tab's fragment. Returns what it starts. */
	static Intent choose(myViewPagerAct m, int tab, String pkg, String text) {
		Intent in = longPress(m, tab, pkg);
		ContextMenuView v = menu(in, text, new ArrayList<String>());
		// The menu's result code and intent are delivered to the pager as the reply to in. This is
		// the only way the choice reaches the tab's fragment; without it nothing would be started.
		shadowOf(m).receiveResult(in, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		// Runs main-looper work posted while the result was handled, before the started activity
		// is read.
		Phone.idle();
		return shadowOf(m).getNextStartedActivity();
	}

	/** The check boxes of the autoruns screen by title. */
	static Map<String, CheckBox> boxes(autoruns a) {
		Map<String, CheckBox> b = new HashMap<String, CheckBox>();
		for (int i = 0; i < a.activitylayout.getChildCount(); i++) {
			View v = a.activitylayout.getChildAt(i);
			// put returns the box already stored under that title, so a second box with the same
			// title fails the test. Lookups by title would otherwise silently lose one box.
			if (v instanceof CheckBox) assertNull("one box a component", b.put(((CheckBox) v).getText().toString(), (CheckBox) v));
		}
		return b;
	}

	@Test
	public void autorunsShowsEnabledStatesAndSaveRunsPmForEachChangeOnly() {
		PackageInfo pi = Phone.install("com.example.auto", Phone.apk("/data/app/com.example.auto-1.apk", "com.example.auto", "Auto", true));
		// Two receivers, Boot and Wake, each get their own action plus ACTION_POWER_CONNECTED, so
		// both count as autoruns. Main, with its launcher filter, and the Sync service feed the
		// activities screen instead.
		for (String[] r : new String[][] { { "Boot", Intent.ACTION_BOOT_COMPLETED }, { "Wake", Intent.ACTION_USER_PRESENT } }) {
			spm.addOrUpdateReceiver(Phone.component(new ActivityInfo(), pi, r[0]));
			IntentFilter f = new IntentFilter(r[1]);
			f.addAction(Intent.ACTION_POWER_CONNECTED);
			spm.addIntentFilterForReceiver(new ComponentName(pi.packageName, pi.packageName + "." + r[0]), f);
		}
		ActivityInfo main = Phone.component(new ActivityInfo(), pi, "Main");
		main.nonLocalizedLabel = "Start";
		spm.addOrUpdateActivity(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(new ComponentName(pi.packageName, main.name), launcher);
		spm.addOrUpdateService(Phone.component(new ServiceInfo(), pi, "Sync"));
		// Wake and Sync start out disabled, which is why the autoruns screen must show Boot
		// checked and Wake unchecked.
		Phone.write("/data/system/pm.state", "disabled com.example.auto/com.example.auto.Wake\ndisabled com.example.auto/com.example.auto.Sync\n");
		myViewPagerAct m = startOn(null, 2);

		// the stand-in pm moves a component it disables again to the end: the order shows what ran
		autoruns a = Robolectric.buildActivity(autoruns.class, choose(m, 2, "com.example.auto", "Disable autoruns")).setup().get();
		Map<String, CheckBox> b = boxes(a);
		assertEquals(2, b.size());
		assertTrue(b.get("Boot").isChecked());
		assertFalse(b.get("Wake").isChecked());
		// Only Boot is changed, so exactly one line is added, after Wake and Sync. Wake's line is
		// untouched, which shows that pm ran only for the change.
		b.get("Boot").setChecked(false);
		a.findViewById(R.id.buttonsave).performClick();
		assertTrue(a.isFinishing());
		assertEquals("disabled com.example.auto/com.example.auto.Wake\ndisabled com.example.auto/com.example.auto.Sync\ndisabled com.example.auto/com.example.auto.Boot\n",
				Phone.sh("cat /data/system/pm.state"));
		a = Robolectric.buildActivity(autoruns.class, choose(m, 2, "com.example.auto", "Disable autoruns")).setup().get();
		assertFalse("opened again", boxes(a).get("Boot").isChecked());

		// The activities screen lists Main under its label Start, together with the Sync service.
		// Sync starts unchecked because pm.state disables it.
		a = Robolectric.buildActivity(autoruns.class, choose(m, 2, "com.example.auto", "Enable / disable activities")).setup().get();
		b = boxes(a);
		assertEquals(2, b.size());
		assertTrue(b.get("Start").isChecked());
		assertFalse(b.get("Sync").isChecked());
		// Two changes are made. Main is appended as disabled, and Sync's disabled line is replaced
		// by an enabled one at the end. Boot and Wake keep their lines.
		b.get("Sync").setChecked(true);
		b.get("Start").setChecked(false);
		a.findViewById(R.id.buttonsave).performClick();
		assertEquals("disabled com.example.auto/com.example.auto.Wake\ndisabled com.example.auto/com.example.auto.Boot\ndisabled com.example.auto/com.example.auto.Main\n"
				+ "enabled com.example.auto/com.example.auto.Sync\n",
				Phone.sh("cat /data/system/pm.state"));
	}

	@Test
	public void contextMenuOfEachTabOffersWhatFitsItsRow() {
		Phone.install("com.example.data", Phone.apk("/data/app/com.example.data-1.apk", "com.example.data", "Data App", true));
		Phone.install("com.android.email", Phone.apk("/system/app/Email.apk", "com.android.email", "Email", true));
		Phone.apk("/system/app/Frz.apk_", "com.example.frozen", "Frozen", true);
		// The shell makes a 20000-byte dead data folder for com.gone.app and a backup copy of the
		// data app's apk. These give the cleanup and backups tabs a row each.
		Phone.sh("mkdir -p /data/data/com.gone.app /sdcard/.TorveZo_Backup/com.example.data && head -c 20000 /dev/zero > /data/data/com.gone.app/f"
				+ " && cp /data/app/com.example.data-1.apk /sdcard/.TorveZo_Backup/com.example.data/com.example.data.apk");
		// A live process for com.example.data gives the tasks tab its row. The finally block kills
		// it even when an assertion fails.
		int pid = Phone.process("com.example.data");
		try {
			// Each case is a tab, a package, an entry that must be offered and one that must not.
			// For example, tab 0's dead folder offers Do cleanup but no Move app, and tab 2's data
			// app offers a move to /system/app but not to /data/app.
			String[][] cases = { { "0", "com.gone.app", "Do cleanup", "Move app" }, { "1", "com.example.data", "Kill task", "Do cleanup" },
					{ "2", "com.example.data", "Move app to /system/app", "Move app to /data/app" },
					{ "2", "com.android.email", "Move app to /data/app", "Move app to /system/app" },
					{ "3", "com.example.frozen", "Unfreeze", "Kill task" }, { "4", "com.example.data", "Restore backup", "Unfreeze" } };
			myViewPagerAct m = null;
			for (String[] t : cases) {
				m = startOn(m, Integer.parseInt(t[0]));
				List<String> seen = new ArrayList<String>();
				menu(longPress(m, Integer.parseInt(t[0]), t[1]), null, seen);
				assertTrue(t[1] + " " + seen, seen.contains(t[2]) && !seen.contains(t[3]));
			}
		} finally {
			Phone.sh("kill " + pid);
		}
	}

	@Test
	public void menuChoiceComesBackToTheFragmentAndActs() {
		// A 20000-byte file makes com.gone.app a dead folder on the cleanup tab.
		Phone.fill("/data/data/com.gone.app/f", 20000);
		myViewPagerAct m = startOn(null, 0);
		choose(m, 0, "com.gone.app", "Do cleanup");
		// The deletion is not finished when choose returns, so the folder's removal is polled for
		// up to 30 seconds before asserting.
		Phone.until(30000, () -> !new File("/data/data/com.gone.app").exists());
		assertFalse(new File("/data/data/com.gone.app").exists());
	}

	@Test
	public void lookUpsStartTheirSearches() {
		Phone.install("com.android.email", Phone.apk("/system/app/Email.apk", "com.android.email", "Email", true));
		PackageInfo svc = Phone.install("com.example.svc", Phone.apk("/data/app/com.example.svc-1.apk", "com.example.svc", "Svc", true));
		spm.addOrUpdateService(Phone.component(new ServiceInfo(), svc, "Sync"));
		// Disabling Sync is what lists the service on tab 3, for the service-name look-up at the
		// end.
		c.getPackageManager().setComponentEnabledSetting(new ComponentName("com.example.svc", "com.example.svc.Sync"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		myViewPagerAct m = startOn(null, 2);
		// Each pair is an entry of Email's menu and the data URI its VIEW intent must carry. The
		// translate target language is the device's default.
		String[][] cases = { { "Google for package name", "http://www.google.com/search?q=com.android.email" },
				{ "Google for apk name", "http://www.google.com/search?q=Email.apk" },
				{ "Google for title", "http://www.google.com/search?q=" + Uri.encode("Email 1.0") },
				{ "Market for updates", "market://details?id=com.android.email" },
				{ "Translate description", "http://translate.google.de/m?langpair=en|" + java.util.Locale.getDefault().getLanguage() + "&text="
						+ Uri.encode("Mail app, safe to remove when another mail app is used") } };
		for (String[] t : cases) {
			Intent in = choose(m, 2, "com.android.email", t[0]);
			assertEquals(t[0], Intent.ACTION_VIEW, in.getAction());
			assertEquals(t[0], t[1], in.getDataString());
		}
		// With checkActivities on, Robolectric throws when asked to start an activity nothing
		// resolves. Open folder must survive that, and the check is switched off again right
		// after.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		choose(m, 2, "com.android.email", "Open folder"); // a phone without a file manager: the app goes on
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// The started intent carries the ACTION_SEND mail in its EXTRA_INTENT extra, so the mail
		// is unwrapped before checking.
		Intent mail = choose(m, 2, "com.android.email", "Send an updated description").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("TorveZo Email.apk Description", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("PackageName:com.android.email"));

		// The same pager moves to tab 3, where Sync is listed under com.example.svc.
		startOn(m, 3);
		assertEquals("http://www.google.com/search?q=com.example.svc.Sync", choose(m, 3, "com.example.svc", "Google for service name").getDataString());
	}

	@Test
	public void sendDumpFromTheMenuMailsTheDeviceInfo() {
		myViewPagerAct m = startOn(null, 5);
		// Creating the options menu makes the pager start a menu screen for result under request
		// code 3. menu then walks it like a row's menu.
		m.onCreateOptionsMenu(new PopupMenu(m, null).getMenu());
		ShadowActivity.IntentForResult opt = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(3, opt.requestCode);
		ContextMenuView v = menu(opt.intent, "Send logcat dump", new ArrayList<String>());
		shadowOf(m).receiveResult(opt.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		Intent mail = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Please describe your problem:") && body.contains("\nPhone = ") && body.contains("com.TorveZo.Inteks.org: 1.0"));
		// The stream extra must name a file that exists, so the dump was written before the mail
		// was started.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
	}
}
