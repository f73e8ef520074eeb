/*
 * Checks that edits on the Settings tab flow back into storage. Check boxes and radio buttons
 * write at once, and numeric fields store only text that parses as a number. The install-location
 * radio runs pm set-install-location, read back with pm get-install-location. setUp seeds every
 * value the first test expects, so each widget's state can be traced to one seeded entry.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Settings tab: shows the stored preferences and pm's install location, stores changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	settings s;

	@Before
	public void setUp() {
		Phone.lay();
		s = new settings(RuntimeEnvironment.getApplication());
		// notify 0 must show unchecked and fastreboot 1 checked. The limits must read back as 3.5
		// and 7.0.
		s.prefs.edit().putInt("notify", 0).putInt("fastreboot", 1).putFloat("appsizelimit", 3.5f).putFloat("sdcardlimit", 7f).commit();
		// Location 2 is what the External radio must reflect.
		Phone.sh("pm set-install-location 2");
	}

	/** The main screen, switched to the Settings tab through the title strip's tab chooser. */
	static myViewPagerAct openSettings() {
		myViewPagerAct a = Phone.startMain(0);
		// Request code 3 with the tab title's string id is how the tab chooser answers. The pager
		// must then land on page 5.
		a.onActivityResult(3, R.string.tab_title_settings, null);
		Phone.idle();
		assertEquals(5, Phone.pager(a).getCurrentItem());
		return a;
	}

	static boolean checked(myViewPagerAct a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	static String text(myViewPagerAct a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsTabShowsStoredValuesAndInstallLocation() {
		myViewPagerAct a = openSettings();
		assertFalse(checked(a, R.id.checkNotify));
		assertTrue(checked(a, R.id.checkQuickReboot));
		assertTrue(checked(a, R.id.checkhideIgnores));
		assertEquals("3.5", text(a, R.id.editTextAppSizeLimit));
		assertEquals("7.0", text(a, R.id.editSDCardLimit));
		assertTrue(checked(a, R.id.radioExternal));
		assertFalse(checked(a, R.id.radioAuto));
		assertEquals("1.0", text(a, R.id.version));
	}

	@Test
	public void changesAreStoredForTheSearchesAndPmAndNonNumbersAreNot() {
		myViewPagerAct a = openSettings();
		a.findViewById(R.id.checkhideIgnores).performClick();
		((EditText) a.findViewById(R.id.editTextAppSizeLimit)).setText("12.5");
		a.findViewById(R.id.radioInternal).performClick();
		((EditText) a.findViewById(R.id.editSDCardLimit)).setText("abc");
		((EditText) a.findViewById(R.id.editSDCardLimit)).setText("");
		Phone.idle();

		assertFalse(s.GetExcludeIgnores());
		assertEquals(12.5f, s.prefs.getFloat("appsizelimit", 0.2f), 0);
		// pm's output must show that the Internal radio was applied.
		assertEquals("1[internal]", Phone.sh("pm get-install-location").trim());
		assertEquals(7f, s.prefs.getFloat("sdcardlimit", 2), 0);

		// With the key gone, typing 0 must still store 0.0 rather than be skipped.
		s.prefs.edit().remove("sdcardlimit").commit();
		((EditText) a.findViewById(R.id.editSDCardLimit)).setText("0");
		assertEquals("a first 0 is stored", "0.0", s.GetSdcardLimit());
	}
}
