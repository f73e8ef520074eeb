/*
 * Shows one package's components as checkboxes so the user can enable or disable them, then
 * applies the changes through root shell commands. onResume picks the mode from the intent action:
 * disableAutoRuns lists broadcast receivers with their intent-filter actions, while
 * disableActivities lists launcher activities and services. Both rebuild CurrentListItems, which
 * RefreshFilterListItems renders into activitylayout, hiding rows that do not match the filter
 * text; each keystroke restarts a 500 ms timer before re-rendering. On save, onClick compares each
 * shown checkbox with the component's current state, runs "pm enable" or "pm disable" for each
 * difference, writes the new autorun state to the static thisFi and finishes.
 */
package com.TorveZo.Inteks.org;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class autoruns extends Activity implements View.OnClickListener, TextWatcher {

	private PackageManager pm;
	/**
	 * Holds every row, including rows the filter hides, so a changed filter can show them again
	 * without querying the package manager.
	 */
	List<autorunitem> CurrentListItems = new ArrayList<autoruns.autorunitem>();
	settings settings;
	/**
	 * Static and read by onResume, so it must be set before the activity resumes; onClick writes
	 * the recomputed autorun state back to it.
	 */
	public static Fileinfos thisFi;
	LinearLayout activitylayout;
	private Button savebutton;
	TextView txInfo;
	private EditText txFilter;
	private root rootHelper;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autoruns);

		settings = new settings(this);
		pm = getPackageManager();
		rootHelper = new root(this);

		activitylayout = (LinearLayout) findViewById(R.id.activitylayout);
		savebutton = (Button) findViewById(R.id.buttonsave);
		savebutton.setOnClickListener(this);
		txInfo = (TextView) findViewById(R.id.textViewdisableText);
		txFilter = (EditText) findViewById(R.id.txAppsfilter);
		txFilter.addTextChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume rebuilds the list from the current component states, which discards
		// unchecked edits not yet saved; an unknown action leaves the list empty.
		Intent i = getIntent();
		String action = i.getAction();
		if (action.compareTo("disableAutoRuns") == 0) {
			disableAutoRuns(thisFi);
		} else if (action.compareTo("disableactivities") == 0) {
			disableActivities(thisFi);
		}
	}

	/**
	 * Merges three sources for the package: launcher activities, services that resolve a
	 * package-scoped intent with no action, and services declared in the package info that the
	 * query missed. A null packageName gives an empty list, and an unknown package only prints the
	 * stack trace and keeps the first two results.
	 */
	public static List<ResolveInfo> getPackageActivities(Context con,
			Fileinfos thisItem) {
		List<ResolveInfo> AllResolveInfo;
		if (thisItem.packageName == null) {
			AllResolveInfo = new ArrayList<ResolveInfo>();
		} else {
			AllResolveInfo = new ArrayList<ResolveInfo>();

			// activitys
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.setPackage(thisItem.packageName);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> activities = con.getPackageManager()
					.queryIntentActivities(mainIntent,
							PackageManager.GET_DISABLED_COMPONENTS
									| PackageManager.GET_ACTIVITIES);
			if (activities != null && activities.size() > 0) {
				AllResolveInfo.addAll(activities);
			}

			// services
			mainIntent = new Intent();
			mainIntent.setPackage(thisItem.packageName);
			List<ResolveInfo> services;
			services = con.getPackageManager().queryIntentServices(
					mainIntent,
					PackageManager.GET_DISABLED_COMPONENTS
							| PackageManager.GET_RESOLVED_FILTER
							| PackageManager.GET_SERVICES);
			if (services != null && services.size() > 0) {
				AllResolveInfo.addAll(services);
			}

			// services declared in the package but not found by the query
			PackageInfo packageInfo = null;
			try {
				packageInfo = con
						.getPackageManager()
						.getPackageInfo(
								thisItem.packageName,
								PackageManager.GET_DISABLED_COMPONENTS
										| PackageManager.GET_SERVICES);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Declared services are matched by class name against the entries already collected,
			// so if the query found A and the package declares A and B, only B is added, wrapped
			// in a bare ResolveInfo that has serviceInfo set and no filter.
			if (packageInfo != null && packageInfo.services != null && packageInfo.services.length > 0) {

				myLogger.LogInfo("services count:" + packageInfo.services.length);
				for (ServiceInfo si : packageInfo.services) {
					boolean drin = false;
					for (ResolveInfo resolveInfo : AllResolveInfo) {
						if (resolveInfo.serviceInfo != null) {
							if (resolveInfo.serviceInfo.name.equals(si.name))
								drin = true;
						}
					}
					if (!drin) {
						ResolveInfo ri = new ResolveInfo();
						ri.serviceInfo = si;
						AllResolveInfo.add(ri);
					}
				}
			}

		}
		return AllResolveInfo;

	}

	/**
	 * Builds one checkbox per component with a single hidden subitem holding its class name;
	 * SkipThis still reads that text, so the filter can match a class name the user cannot see.
	 */
	void disableActivities(Fileinfos SelectedContextmenuListItem) {
		List<ResolveInfo> pkgAppsList;
		pkgAppsList = getPackageActivities(this, SelectedContextmenuListItem);

		txInfo.setText(SelectedContextmenuListItem.packageName);

		CurrentListItems.clear();
		for (ResolveInfo rinfo : pkgAppsList) {
			autorunitem thisItem = new autorunitem();
			thisItem.Act = new CheckBox(this);
			String title = "";
			if (rinfo.activityInfo != null) {
				// Activities show their label, while services show the name returned by
				// SearchForTasksTask.CleanupServiceName.
				title = rinfo.activityInfo.loadLabel(pm).toString();
			} else if (rinfo.serviceInfo != null) {
				title = SearchForTasksTask.CleanupServiceName(pm,
						SelectedContextmenuListItem.packageName, rinfo.serviceInfo.name);
			}
			thisItem.Act.setText(title);
			thisItem.Act.setTextSize(16f);
			thisItem.Act.setSingleLine();
			thisItem.Act.setPadding(5, 15, 15, 5);

			autosubItem thisSubItem = new autosubItem(this);
			String cName = "";
			// onClick reads this tag back to know which component the box controls.
			thisItem.Act.setTag(rinfo);

			int en = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;

			if (rinfo.activityInfo != null) {
				cName = getCompClassName(rinfo.activityInfo.name);
				en = pm.getComponentEnabledSetting(new ComponentName(
						rinfo.activityInfo.packageName, cName));
				thisItem.col = Color.WHITE;
				thisSubItem.col = Color.WHITE;
			} else if (rinfo.serviceInfo != null) {
				cName = getCompClassName(rinfo.serviceInfo.name);
				en = pm.getComponentEnabledSetting(new ComponentName(
						rinfo.serviceInfo.packageName, cName));
				// Services are cyan, or red when their name is in
				// SearchForTasksTask.runningServices.
				int color = Color.CYAN;
				if (SearchForTasksTask.runningServices
						.contains(rinfo.serviceInfo.name)) {
					color = Color.RED;
				}
				thisSubItem.col = color;
				thisItem.col = color;
			}
			thisSubItem.textView.setText(cName);
			thisSubItem.textView.setTextSize(10f);
			thisSubItem.textView.setVisibility(View.GONE);

			// Only an explicit disabled state clears the box; default and enabled both count as
			// enabled.
			thisItem.Act
					.setChecked(en != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

			thisItem.subitems.add(thisSubItem);
			CurrentListItems.add(thisItem);
		}

		RefreshFilterListItems();

	}

	/**
	 * Lists only receivers whose filter has at least one action, each with one subitem line per
	 * action.
	 */
	void disableAutoRuns(Fileinfos SelectedContextmenuListItem) {

		List<ResolveInfo> pkgAppsList = getPackageAutoruns(pm,
				SelectedContextmenuListItem);
		txInfo.setText(SelectedContextmenuListItem.label);
		CurrentListItems.clear();

		for (ResolveInfo rinfo : pkgAppsList) {

			if (rinfo.filter != null) {

				if (rinfo.filter.countActions() > 0) {
					autorunitem thisItem = new autorunitem();
					thisItem.Act = new CheckBox(this);
					// The title is the text after the last dot, e.g. a.b.BootReceiver gives
					// BootReceiver; a name with no dot stays whole because lastIndexOf returns -1
					// and substring(0) is the full string.
					int pos = rinfo.activityInfo.name.lastIndexOf(".");
					String title = rinfo.activityInfo.name.substring(pos + 1);

					thisItem.Act.setText(title);
					thisItem.Act.setTextSize(18f);
					thisItem.Act.setTag(rinfo);

					int en = pm.getComponentEnabledSetting(new ComponentName(
							rinfo.activityInfo.packageName,
							getCompClassName(rinfo.activityInfo.name)));

					thisItem.Act
							.setChecked(en != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

					for (int i = 0; i < rinfo.filter.countActions(); i++) {
						String tx = rinfo.filter.getAction(i);
						autosubItem thisSubItem = new autosubItem(this);
						thisSubItem.textView.setText(tx);
						thisSubItem.textView.setTextSize(12f);
						// One matching action is enough to mark the item as an autorun; matching
						// lines are drawn red and the rest grey.
						if (is_in_autorunfilterlist(tx))
							thisItem.isAuto = true;
						thisSubItem.col = is_in_autorunfilterlist(tx) ? 0xffff4f4f
								: 0xffa0a0a0;
						thisSubItem.textView.setSingleLine();
						thisItem.subitems.add(thisSubItem);
					}

					thisItem.col = thisItem.isAuto ? Color.WHITE
							: 0xffa0a0a0;
					// Autorun items are inserted at index 0 so they appear first, which leaves
					// them in reverse order of discovery.
					if (thisItem.isAuto) {
						CurrentListItems.add(0, thisItem);
					} else {
						CurrentListItems.add(thisItem);
					}

				}
			}

		}

		RefreshFilterListItems();

	}

	/**
	 * Rebuilds the layout from scratch each time but reuses the same CheckBox objects, so checked
	 * states survive filtering. It touches views, so it must run on the UI thread.
	 */
	public void RefreshFilterListItems() {
		String FilterText = txFilter.getText().toString();
		activitylayout.removeAllViews();
		for (autorunitem item : CurrentListItems) {
			if (FilterText.length() > 0 && SkipThis(item, FilterText))
				continue;
			item.Act.setTextColor(item.col);
			activitylayout.addView(item.Act);
			for (autosubItem subitem : item.subitems) {
				subitem.textView.setTextColor(subitem.col);
				activitylayout.addView(subitem.textView);
			}
		}

	}

	/**
	 * Case-insensitive substring test against the title and every subitem; returns true only when
	 * none match, e.g. filter "boot" keeps a row whose action contains BOOT_COMPLETED.
	 */
	private boolean SkipThis(autorunitem item, String FilterText) {
		FilterText = FilterText.toLowerCase();
		if (item.Act.getText().toString().toLowerCase()
				.contains(FilterText)) {
			return false;
		}

		for (autosubItem subitem : item.subitems) {
			if (subitem.textView.getText().toString().toLowerCase()
					.contains(FilterText)) {
				return false;
			}
		}

		return true;

	}

	@Override
	public void onClick(View v) {
		if (v == savebutton) {
			settings.IncMoveFileCount();
			// Only views whose class is exactly CheckBox are handled, so subitem TextViews are
			// skipped; rows hidden by the filter are not in the layout and are left unchanged.
			for (int i = 0; i < activitylayout.getChildCount(); i++) {
				View child = activitylayout.getChildAt(i);
				if (child.getClass() == CheckBox.class) {
					CheckBox chk = (CheckBox) child;

					ResolveInfo rinfo = (ResolveInfo) chk.getTag();

					if (rinfo.activityInfo != null) {
						String cName = getCompClassName(rinfo.activityInfo.name);

						boolean AktEn = pm.getComponentEnabledSetting(new ComponentName(
								rinfo.activityInfo.packageName, cName)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

						// A command runs only when the box differs from the current state. The
						// component is passed as package/class, shell-quoted into one argument.
						if (chk.isChecked() != AktEn) {
                            String cmd = "pm " + (chk.isChecked() ? "enable" : "disable") + " " +
									FileSize.shellQuote(rinfo.activityInfo.packageName + "/" +
									rinfo.activityInfo.name);

                            suRes ru = rootHelper.sexec(cmd);

							// Errors from the root shell are only logged; the loop continues and
							// the activity still finishes.
							if (ru.Error.length() > 0) {
								myLogger.LogInfo(ru.Error);
							}
						}
					} else if (rinfo.serviceInfo != null) {

						String cName = getCompClassName(rinfo.serviceInfo.name);

						boolean AktEn = pm.getComponentEnabledSetting(new ComponentName(
								rinfo.serviceInfo.packageName, cName)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
						if (chk.isChecked() != AktEn) {
                            String cmd = "pm " + (chk.isChecked() ? "enable" : "disable") + " " +
									FileSize.shellQuote(rinfo.serviceInfo.packageName + "/" +
									rinfo.serviceInfo.name);
                            suRes ru = rootHelper.sexec(cmd);

							if (ru.Error.length() > 0) {
								myLogger.LogInfo(ru.Error);
							}
						}

					}
				}
			}

			// Recomputed after the commands so the shared item reflects the new state.
			thisFi.hasAuto = getPackageAutorunsEnabled(pm, thisFi);

			finish();

		}

	}

	/**
	 * @return 0 kein autorun 1 autorun an -1 autorun aus
	 */
	static public int getPackageAutorunsEnabled(PackageManager pm,
                                                Fileinfos thisItem) {
		// Returns 1 as soon as a receiver with a listed action is not disabled, -1 when receivers
		// exist but none qualifies, and 0 when there are none. E.g. BOOT_COMPLETED disabled and
		// USER_PRESENT at default gives 1.
		List<ResolveInfo> list = getPackageAutoruns(pm, thisItem);
		if (list.size() > 0) {
			for (ResolveInfo rinfo : list) {
				boolean autorunFilter = false;
				if (rinfo.filter != null) {
					for (int i = 0; i < rinfo.filter.countActions(); i++) {
						String action = rinfo.filter.getAction(i);
						if (is_in_autorunfilterlist(action)) {
							autorunFilter = true;
						}
					}
				}
				if (autorunFilter) {
					int en = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
					try {
						en = pm.getComponentEnabledSetting(new ComponentName(
								rinfo.activityInfo.packageName,
								rinfo.activityInfo.name));
					} catch (Exception e) {
						myLogger.LogInfo("cant get " + rinfo.activityInfo.name);
					}
					if (en != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
						return 1;
					}
				}
			}

			return -1;
		} else {
			return 0;
		}

	}

	/**
	 * Plain substring tests, so android.intent.action.BOOT_COMPLETED matches through "BOOT".
	 */
	private static boolean is_in_autorunfilterlist(String action) {
		return action.contains("FriendServiceHelper")
				|| action.contains("USER_PRESENT")
				|| action.contains("ACTION_PLAYBACK_PLAY")
				|| action.contains("ACTION_AUDIO_BECOMING_NOISY")
				|| action.contains("MEDIA_BUTTON") || action.contains("BOOT")
				|| action.contains("CONNECTIVITY_CHANGE")
				|| action.contains("ACTION_POWER_CONNECTED");
	}

	/**
	 * Queries receivers for a package-scoped intent with no action, including disabled ones and
	 * their resolved filters. As a side effect it rebuilds thisItem.autoStartsDescription; a null
	 * packageName returns an empty list and leaves the description untouched, and a failed query
	 * is logged and gives an empty list.
	 */
	public static List<ResolveInfo> getPackageAutoruns(PackageManager pm, Fileinfos thisItem) {
		List<ResolveInfo> AllResolveInfo;
		if (thisItem.packageName == null) {
			AllResolveInfo = new ArrayList<ResolveInfo>();

		} else {
			AllResolveInfo = new ArrayList<ResolveInfo>();
			thisItem.autoStartsDescription = "";
			Intent mainIntent = new Intent();

			mainIntent.setPackage(thisItem.packageName);

			List<ResolveInfo> receivers = null;
			try {
				// query Broadcasted Intents Receivers
				receivers = pm
						.queryBroadcastReceivers(
								mainIntent,
								PackageManager.GET_DISABLED_COMPONENTS
										| PackageManager.GET_RESOLVED_FILTER
										| PackageManager.GET_RECEIVERS);
			} catch (Exception e) {
				myLogger.LogErr("autoruns.java -> queryBroadcastReceivers error");
			}
			if (receivers != null && receivers.size() > 0) {
				for (ResolveInfo a : receivers) {
					boolean isIn;
					if (a.filter != null) {
						for (int i = 0; i < a.filter.countActions(); i++) {

							String action = a.filter.getAction(i);
							// With the flag set to true, isIn holds for every action, so each
							// receiver with a filter is listed and all its actions go into the
							// description.
							boolean schowAllReciver = true;
							isIn = schowAllReciver
									|| is_in_autorunfilterlist(action);
							if (isIn) {
								// A receiver is listed once, whatever the number of its actions.
								if (!AllResolveInfo.contains(a))
									AllResolveInfo.add(a);
								// Each call lists the actions in autoStartsDescription afresh.
								thisItem.autoStartsDescription = thisItem.autoStartsDescription + " " + action;
							}
						}
					}
				}
			}
		}
		return AllResolveInfo;
	}

	/**
	 * True if any entry contains thisAction as a substring; an empty list gives false.
	 */
	static boolean containsAction(List<String> actions, String thisAction) {

		for (String act : actions) {
			if (act.contains(thisAction)) {
				return true;
			}
		}
		return false;
	}

	static String getCompClassName(String name) {

		int dollar = 0;
		return dollar > 0 ? name.substring(0, dollar) : name;
	}

	/**
	 * One row: the checkbox, its text colour, the detail lines shown under it and whether any
	 * action matched the autorun list.
	 */
	class autorunitem {
		CheckBox Act;
		int col;
		List<autosubItem> subitems = new ArrayList<autosubItem>();
		boolean isAuto;
	}

	class autosubItem {
		TextView textView;
		int col;

		public autosubItem(Context con) {
			textView = new TextView(con);
		}
	}

	/**
	 * Restarted on each keystroke so that only the last change within 500 ms refreshes; onDestroy
	 * cancels it so no refresh fires after the activity is gone.
	 */
	Timer filtertimer;

	@Override
	protected void onDestroy() {
		if (filtertimer != null)
			filtertimer.cancel();
		super.onDestroy();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (filtertimer != null) {
			filtertimer.cancel();
			filtertimer = null;
		}
		filtertimer = new Timer();

		filtertimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so the refresh is posted to the UI
				// thread before it touches views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RefreshFilterListItems();
					}
				});
			}
		}, 500);

	}

}
