/*
 * Builds the settings page: every check box and limit field is filled from settings and writes its
 * own key back through a listener. The install-location radio group reads and writes its default
 * through root. The version text comes from the package manager.
 */
package com.TorveZo.Inteks.org;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

// The settings page: shows the stored preferences and stores each change at once under the key the searches read
public class SettingsFragment extends Fragment {

	/**
	 * Made in onCreateView before any listener is attached; every listener bound below writes
	 * through it.
	 */
	settings s;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings, container, false);
		s = new settings(getActivity());
		bindCheck(v, R.id.checkNotify, settings.notify, s.GetNotify());
		bindCheck(v, R.id.checkDontRemoves, settings.excludeDontRemoves, s.GetExcludeDontRemoves());
		bindCheck(v, R.id.checkSearchPreinstalls, settings.searchpreinstalls, s.GetSearchpreinstalls());
		bindCheck(v, R.id.checkCleanSDCard, settings.cleanSDCard, s.GetCleanSDCard());
		bindCheck(v, R.id.chkIgnoreDuplicatedSysAppsWithLibs, settings.IgnoreSysAppsWithLibs, s.getIgnoreLibSysApps());
		bindCheck(v, R.id.checkhideIgnores, settings.excludeIgnores, s.GetExcludeIgnores());
		bindCheck(v, R.id.checkQuickReboot, settings.fastreboot, s.GetFastreboot());
		// Odexing is offered only where settings allows it.
		int odex = s.odexingAllowed() ? View.VISIBLE : View.GONE;
		// bindCheck returns the view so its visibility can be set in the same line; a hidden box
		// keeps its stored value and listener.
		bindCheck(v, R.id.checkRemoveClassesDexOnOdex, settings.RemoveClassesDexOnOdex, s.GetRemoveClassesDexOnOdex()).setVisibility(odex);
		bindCheck(v, R.id.checkZipAlingAfterRemoveClassesDex, settings.ZipAlingAfterRemoveClasses, s.GetZipAlingAfterRemoveClassesDexOnOdex()).setVisibility(odex);
		bindLimit(v, R.id.editTextAppSizeLimit, settings.appsizelimit, s.GetAppSizeLimit());
		bindLimit(v, R.id.editSDCardLimit, settings.sdcardlimit, s.GetSdcardLimit());

		// The radio buttons are the group's children in the order of pm's locations: 0 auto, 1 internal, 2 sdcard.
		final root r = new root(getActivity());
		RadioGroup place = (RadioGroup)v.findViewById(R.id.RadioGroup01);
		int dest = r.GetDefaultInstallDestination();
		// A negative answer leaves no button checked; otherwise the number picks the child, so 2
		// checks the third button.
		if (dest >= 0)
			place.check(place.getChildAt(dest).getId());
		place.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's position is the value stored: choosing the third child
				// stores 2.
				r.SetDefaultInstallDestination(group.indexOfChild(group.findViewById(checkedId)));
			}
		});

		try {
			((TextView)v.findViewById(R.id.version)).setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			myLogger.LogErr("versionName", e);
		}
		return v;
	}

	/**
	 * The stored value is set before the listener is added, so filling the box doesn't write the
	 * same value back.
	 */
	private View bindCheck(View v, int id, final String key, boolean value) {
		CompoundButton check = (CompoundButton)v.findViewById(id);
		check.setChecked(value);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				s.WriteToIni(key, isChecked);
			}
		});
		return check;
	}

	/**
	 * Every keystroke is parsed. Typing 1.5 writes 1 after "1", 1.0 after "1.", and 1.5 after
	 * "1.5". An empty field fails to parse and keeps the last number.
	 */
	private void bindLimit(View v, int id, final String key, String value) {
		EditText edit = (EditText)v.findViewById(id);
		edit.setText(value);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable text) {
				// Text that is not a number leaves the stored limit as it was.
				try {
					s.WriteToIni(key, Float.parseFloat(text.toString()));
				} catch (NumberFormatException e) {
				}
			}
		});
	}
}
