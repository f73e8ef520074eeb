/*
 * Walks the app's start path. RootCheck starts donation with the main activity's class name in the
 * "mainapp" extra, and donation shows its prompt before starting that activity. Every test lays an
 * empty device first. The root tests create /data/system/su.deny to deny root, then delete it and
 * call forgetRoot in finally so later tests get root back. Progress is found by polling the main
 * looper: started intents through waitForStart, dialogs through Phone.waitForAlert or
 * waitForNoRoot.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.su;
import com.priralio.inteks.org.RootCheck;
import com.priralio.inteks.org.donation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The launch: root check, donation prompt, main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Before
	public void setUp() {
		Phone.lay();
	}

	/** Runs the main looper until the activity has started another one (at most 40 s). */
	static Intent waitForStart(Activity a) {
		Intent[] next = new Intent[1];
		// The lambda keeps the intent it takes, because getNextStartedActivity removes it from the
		// queue. The result is null if nothing starts within 40 s.
		Phone.until(40000, () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The launch as the host does it: RootCheck, the donation prompt answered no, then the main screen it starts. */
	static ActivityController<myViewPagerAct> launch() {
		RootCheck rc = Robolectric.buildActivity(RootCheck.class).setup().get();
		Intent next = waitForStart(rc);
		assertEquals(donation.class.getName(), next.getComponent().getClassName());
		// The main screen's class travels in the extra; donation starts it after the prompt.
		assertEquals(myViewPagerAct.class.getName(), next.getStringExtra("mainapp"));

		donation d = Robolectric.buildActivity(donation.class, next).setup().get();
		// The answer must be no: yes leaves for the market instead of the main screen.
		answer(Phone.waitForAlert(null), false).performClick();
		Phone.idle();
		Intent main = shadowOf(d).getNextStartedActivity();
		assertEquals(myViewPagerAct.class.getName(), main.getComponent().getClassName());
		return Robolectric.buildActivity(myViewPagerAct.class, main).setup();
	}

	/** The donation prompt's "no" button, or its other ("yes") button. */
	static Button answer(AlertDialog ask, boolean yes) {
		// The button order is not fixed. If the negative button reads one of these refusals it is
		// "no"; otherwise the positive one is.
		boolean negativeIsNo = Arrays.asList("Not Now", "Ask Later", "No Thanks").contains(ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// negativeIsNo != yes picks the negative button exactly when it carries the wanted answer.
		// For yes=false and a "No Thanks" negative button, true != false selects BUTTON_NEGATIVE.
		return ask.getButton(negativeIsNo != yes ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void donationYesOpensTheMarketAndWithin15MinutesGoesStraightOn() {
		// The same start intent is used twice, so the second run sees whatever state the first
		// "yes" left.
		Intent start = new Intent().putExtra("mainapp", myViewPagerAct.class.getName());
		donation d = Robolectric.buildActivity(donation.class, start).setup().get();
		answer(Phone.waitForAlert(null), true).performClick();
		Phone.idle();
		// Yes must start a market details intent for the app's id.
		assertEquals("market://details?id=com.SetVsel2.Inteks.org", shadowOf(d).getNextStartedActivity().getDataString());
		assertTrue(d.isFinishing());

		// Started again straight after a yes, donation shows no prompt and starts the main screen
		// at once.
		d = Robolectric.buildActivity(donation.class, start).setup().get();
		Intent main = shadowOf(d).getNextStartedActivity();
		assertEquals("no second ask", myViewPagerAct.class.getName(), main.getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	@Test
	public void launchGoesThroughRootCheckAndDonationToTheSixTabs() {
		myViewPagerAct m = launch().get();
		String[] titles = new String[6];
		// Titles are read from the pager's adapter in page order.
		for (int i = 0; i < 6; i++) titles[i] = Phone.pager(m).getAdapter().getPageTitle(i).toString();
		assertArrayEquals(new String[] { "Cleanup", "Tasks", "Apps", "Frozen", "Backups", "Settings" }, titles);
	}

	@Test
	public void withoutRootTheMainScreenLoadsNoListUntilRootIsGranted() throws Exception {
		try {
			// su.deny denies root, and forgetRoot drops the cached answer so the denial is
			// noticed.
			Phone.write("/data/system/su.deny", "");
			forgetRoot();
			// helpshown is set so the help page does not open over the main screen.
			new settings(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("helpshown", true).commit();
			ActivityController<myViewPagerAct> ac = Robolectric.buildActivity(myViewPagerAct.class).setup();
			// Without root the current tab never creates a Searcher.
			assertNull("no search without root", ac.get().CurrentAdapter().Searcher);
			new File("/data/system/su.deny").delete();
			forgetRoot();
			// The resume checks root again and, now that root is granted, starts the search.
			ac.pause().resume();
			assertNotNull("the next resume searches", ac.get().CurrentAdapter().Searcher);
			Phone.waitForSearch(ac.get());
		} finally {
			// Undone even when an assertion fails, so later tests still get root.
			new File("/data/system/su.deny").delete();
			forgetRoot();
		}
	}

	/** Puts a new root shell in place of the running one and forgets the cached answer, so the next root check asks su again. */
	static void forgetRoot() throws Exception {
		// suShell is a private static field of root, so it is set by reflection with a null
		// target.
		Field shell = root.class.getDeclaredField("suShell");
		shell.setAccessible(true);
		shell.set(null, new su("su"));
		su._rootAccess = su.r00t.NotChecked;
	}

	static AlertDialog waitForNoRoot() {
		// Polls for up to 40 s for a showing dialog with the no-root message. It returns that
		// dialog, or null on timeout.
		return Phone.until(40000, () -> {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().startsWith("Cannot Get ***Root*** Access");
		}) ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	@Test
	public void noRootDialogOkGoesOnAndRetryAsksSuAgain() throws Exception {
		try {
			Phone.write("/data/system/su.deny", "");
			forgetRoot();
			RootCheck rc = Robolectric.buildActivity(RootCheck.class).setup().get();
			AlertDialog noRoot = waitForNoRoot();
			assertNotNull("the no-root dialog", noRoot);
			// Ok is the negative button, and it goes on to donation without root.
			assertEquals("Ok", noRoot.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			noRoot.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertEquals(donation.class.getName(), waitForStart(rc).getComponent().getClassName());
			assertTrue(rc.isFinishing());

			rc = Robolectric.buildActivity(RootCheck.class).setup().get();
			noRoot = waitForNoRoot();
			assertEquals("Retry", noRoot.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			// su.deny is removed before Retry is tapped, so the repeated check is granted.
			new File("/data/system/su.deny").delete();
			noRoot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent next = waitForStart(rc);
			assertNotNull("root granted on retry", next);
			assertEquals(donation.class.getName(), next.getComponent().getClassName());
		} finally {
			new File("/data/system/su.deny").delete();
			forgetRoot();
		}
	}
}
