package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.priralio.inteks.org.RootCheck;
import com.priralio.inteks.org.donation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The launch: root check, donation prompt, main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Before
	public void setUp() {
		Phone.lay();
	}

	static AlertDialog waitForAlert() {
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
					&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog))
				return (AlertDialog) ShadowDialog.getLatestDialog();
			Phone.sleep(100);
		}
		return null;
	}

	@Test
	public void launchGoesThroughRootCheckAndDonationToTheSixTabs() {
		RootCheck rc = Robolectric.buildActivity(RootCheck.class).setup().get();
		long end = System.currentTimeMillis() + 30000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(rc).getNextStartedActivity();
			Phone.sleep(50);
		}
		assertEquals(donation.class.getName(), next.getComponent().getClassName());
		assertEquals(myViewPagerAct.class.getName(), next.getStringExtra("mainapp"));

		donation d = Robolectric.buildActivity(donation.class, next).setup().get();
		AlertDialog ask = waitForAlert();
		assertNotNull("the donation question after 9 s", ask);
		Button no = Arrays.asList("Not Now", "Ask Later", "No Thanks").contains(ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString())
				? ask.getButton(AlertDialog.BUTTON_NEGATIVE) : ask.getButton(AlertDialog.BUTTON_POSITIVE);
		no.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(d).getNextStartedActivity();
		assertEquals(myViewPagerAct.class.getName(), main.getComponent().getClassName());

		myViewPagerAct m = Robolectric.buildActivity(myViewPagerAct.class, main).setup().get();
		MyPagerAdapter pa = (MyPagerAdapter) ((android.support.v4.view.ViewPager) m.findViewById(R.id.myViewPager)).getAdapter();
		String[] titles = new String[6];
		for (int i = 0; i < 6; i++) titles[i] = pa.getPageTitle(i).toString();
		assertArrayEquals(new String[] { "Cleanup", "Tasks", "Apps", "Frozen", "Backups", "Settings" }, titles);
	}
}
