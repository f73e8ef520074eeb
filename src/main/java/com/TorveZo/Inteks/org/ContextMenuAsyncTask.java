/*
 * Runs one chosen context-menu action over a list of selected app entries on a background thread,
 * using a root shell and an IO helper built around it. The constructor stores the action as a
 * string resource id, and doInBackground branches on that id for each entry, reporting each entry
 * through publishProgress. onProgressUpdate writes progress fields onto the entry being handled
 * and refreshes the adapter. onPostExecute clears the progress flags and passes the entries to
 * drop from the list to the ready listener, so the listener must be set before the task is
 * executed.
 */
package com.TorveZo.Inteks.org;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuAsyncTask extends AsyncTask<Void, Object, Void> {
	private myBaseAsyncTask.BaseAsyncTaskReadyListener baseAsyncTaskReadyListener;

	public void setBaseAsyncTaskReadyListener(myBaseAsyncTask.BaseAsyncTaskReadyListener baseAsyncTaskReadyListener) {
		this.baseAsyncTaskReadyListener = baseAsyncTaskReadyListener;
	}

	public Context _con;
	public SharedPreferences myPreferences;
	String msgtext;
	PackageManager pm;
	protected root rootShell; // super user
	IO io;
	/**
	 * Entry whose progress is currently shown; it is cleared on the next update, so at most one
	 * entry shows progress from onProgressUpdate at a time.
	 */
	Fileinfos lastfi;
	private ItemsAdapter adpt;
	private List<Fileinfos> selectedItems;
	/**
	 * String resource id of the chosen menu item, used both as the action key in doInBackground
	 * and as the progress title.
	 */
	private int SelectedContextmenuItemIndex;
	/**
	 * Entries the listener should remove from the view after the action; emptied at the start of
	 * each run.
	 */
	List<Fileinfos> RemItems = new ArrayList<Fileinfos>();

	/**
	 * True for actions that move, delete, rename, odex or restore app files; doInBackground
	 * terminates a running app before these, unless the app is this package.
	 */
	private boolean FileOPNeeded(int id) {
		return id == R.string.delete_system_apk ||
				id == R.string.update_system_file ||
				id == R.string.update_and_odex_system_file ||
				id == R.string.create_odex_file ||
				id == R.string.move_app_to_data_app ||
				id == R.string.move_app_to_system_app ||
				id == R.string.odex_to_system_app ||
				id == R.string.move_app_to_vendor_app ||
				id == R.string.odex_to_vendor_app ||
				id == R.string.restore_app_and_data ||
				id == R.string.restore_data_only ||
				id == R.string.rename_apk;
	}

	/**
	 * Each task builds its own root shell and IO helper, and reads the "cleanup" preferences.
	 */
	ContextMenuAsyncTask(Context myViewPagerAct, ItemsAdapter adpt, List<Fileinfos> list, int id) {
		this.adpt = adpt;
		this._con = myViewPagerAct;
		rootShell = new root(_con);
		io = new IO(_con, rootShell);
		selectedItems = list;
		SelectedContextmenuItemIndex = id;
		myPreferences = _con.getSharedPreferences("cleanup", tools.prefsmode);
		pm = _con.getPackageManager();
	}

	@Override
	protected void onPreExecute() {
		for (Fileinfos fi : selectedItems) {
			fi.ProgressTitle = _con.getString(SelectedContextmenuItemIndex);
			fi.IsProgress = true;
			fi.ProgressMsg = _con.getString(R.string.working_please_wait_);
			fi.IsProgress = true;
			// Max is the selection size plus one, e.g. three selected entries give a max of 4.
			fi.ProgressMax = selectedItems.size() + 1;
			fi.ProgressValue = 0;
		}
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... item) {

		String thisText;
		// Argument layout: [0] value, [1] max, [2] a String or a string resource id, and an
		// optional [3] entry; only the entry passed in [3] gets the new values.
		if (item[2].getClass() == String.class) {
			thisText = (String) item[2];
		} else {
			thisText = _con.getString((int) item[2]);
		}

		if (lastfi != null) {
			lastfi.IsProgress = false;
			lastfi = null;
		}
		// The first publish in doInBackground sends only three values, so it clears any earlier
		// entry's progress without marking a new one.
		if (item.length > 3) {
			Fileinfos fi = (Fileinfos) item[3];
			if (fi != null) {
				fi.ProgressValue = (int) item[0];
				fi.ProgressMax = (int) item[1];
				fi.ProgressMsg = thisText;
				lastfi = fi;
				adpt.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected synchronized void onPostExecute(Void params) {
		for (Fileinfos fi : selectedItems) {
			fi.IsProgress = false;
		}
		super.onPostExecute(params);
		// Hands over RemItems after the progress flags are cleared, so the listener sees the final
		// state.
		baseAsyncTaskReadyListener.BaseAsyncTaskReady(RemItems);
	}

	@Override
	protected synchronized Void doInBackground(Void... params) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		RemItems.clear();
		// The opening publish and the first entry both report 1 because pcount is incremented only
		// after use; with two entries the values are 1, 1, 2 against a max of 2.
		int pcount = 1;
		publishProgress(pcount, selectedItems.size(), _con.getString(R.string.working_please_wait_));
		myLogger.LogInfo(_con.getString(SelectedContextmenuItemIndex) + " selected");
		// special case - send
		if (SelectedContextmenuItemIndex == R.string.send_backup) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (Fileinfos fi : selectedItems) {
				publishProgress(pcount++, selectedItems.size(), fi.GetItemIdString(), fi);
				String TempBackupzipFullPath = io.AddBackupfilesToZip(fi);
				uris.add(Uri.parse("file://" + TempBackupzipFullPath));
			}

			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			i.setType("application/zip");
			_con.startActivity(Intent.createChooser(i, ""));
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		} else {

			// Locks the selection list so other code synchronizing on the same list cannot change
			// it while entries are processed.
			synchronized (selectedItems) {
				for (Fileinfos fi : selectedItems) {

					publishProgress(pcount++, selectedItems.size(), fi.packageName, fi);

					String myPackageName = _con.getPackageName();

					if ((fi.isRunning()) && (fi.packageName.compareToIgnoreCase(myPackageName) != 0) && (FileOPNeeded(SelectedContextmenuItemIndex))) {
						io.TerminateApp(fi);
					}

					// Called once per entry, before the action, for every action type.
					io.s.IncMoveFileCount();

					if (SelectedContextmenuItemIndex == R.string.do_cleanup) {
						CleanupWorker CW = new CleanupWorker(_con, rootShell, io);
						// The entry is removed from the view only when cleanupitem reports
						// success.
						if (CW.cleanupitem(fi)) RemItems.add(fi);
					} else if (SelectedContextmenuItemIndex == R.string.hibernate_app) {
						HibernateCheckService.SetHibernate(_con, rootShell, fi, true);
						// After hibernating, the running process list is searched
						// case-insensitively for the package; PIDs are cleared only when no
						// process still lists it.
						ActivityManager AM = (ActivityManager) _con.getSystemService(Context.ACTIVITY_SERVICE);
						boolean stillrunning = false;
						List<ActivityManager.RunningAppProcessInfo> list = AM.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo rapi : list) {
							for (String pks : rapi.pkgList) {
								if (pks.compareToIgnoreCase(fi.packageName) == 0) stillrunning = true;
							}
						}
						if (!stillrunning) fi.PIDs.clear();

					} else if (SelectedContextmenuItemIndex == R.string.unhibernate_app) {
						HibernateCheckService.SetHibernate(_con, rootShell, fi, false);
					} else if (SelectedContextmenuItemIndex == R.string.disable_service) {
						// The component packageName/ServiceName is quoted as one shell argument; a
						// failure is only logged, and processing goes on with the next entry.
						String cmd = "pm disable " + FileSize.shellQuote(fi.packageName + "/" + fi.ServiceName);
						suRes ru = rootShell.sexec(cmd);
						if (ru.Error.length() > 0) myLogger.LogInfo(ru.Error);
					} else if (SelectedContextmenuItemIndex == R.string.enable_service) {
						String cmd = "pm enable " + FileSize.shellQuote(fi.packageName + "/" + fi.ServiceName);
						suRes ru = rootShell.sexec(cmd);
						if (ru.Error.length() > 0) myLogger.LogInfo(ru.Error);
					} else if (SelectedContextmenuItemIndex == R.string.kill_task) {
						io.TerminateApp(fi);
					} else if (SelectedContextmenuItemIndex == R.string.menu_add_suhide) {
						io.suhide(fi);
					} else if (SelectedContextmenuItemIndex == R.string.menu_add_suunhide) {
						io.suunhide(fi);
					} else if (SelectedContextmenuItemIndex == R.string.menu_show_applicationdetails) {
						tools.showInstalledAppDetails(_con, fi.packageName);
					} else if (SelectedContextmenuItemIndex == R.string.disable_app) {
						io.FreezeSystemOrDataAppDisable(fi);
						// The app is terminated only if the disable took effect and the app is
						// still running.
						if (fi.isDisabled && fi.isRunning()) io.TerminateApp(fi);
					} else if (SelectedContextmenuItemIndex == R.string.rename_apk) {
						io.FreezeSystemAppRename(fi);
					} else if (SelectedContextmenuItemIndex == R.string.move_app_to_sdcard) {
						io.ReinstallAppToSdCard(fi);
					} else if (SelectedContextmenuItemIndex == R.string.menu_reinstall_apk) {
						io.ReinstallApp(fi);
					} else if (SelectedContextmenuItemIndex == R.string.move_app_to_internal) {
						io.ReinstallAppToData(fi);
					} else if (SelectedContextmenuItemIndex == R.string.full_backup) {
						// Full backup, data-only and remember-only differ only in the two
						// CreateBackup flags, (true, true), (false, true) and (false, false); each
						// then refreshes the entry's backup info.
						io.CreateBackup(fi, true, true);
						io.UpdateBackupFileInfo(pm, fi);
					} else if (SelectedContextmenuItemIndex == R.string.appdata_only) {
						io.CreateBackup(fi, false, true);
						io.UpdateBackupFileInfo(pm, fi);
					} else if (SelectedContextmenuItemIndex == R.string.just_remember_this_app) {
						io.CreateBackup(fi, false, false);
						io.UpdateBackupFileInfo(pm, fi);
					} else if (SelectedContextmenuItemIndex == R.string.delete_backup) {
						io.DeleteBackup(fi);
						// The entry is removed from the view regardless of what DeleteBackup does.
						RemItems.add(fi);
					} else if (SelectedContextmenuItemIndex == R.string.unfreeze_system_apk) {
						io.unFreezeApp(fi);
					} else if (SelectedContextmenuItemIndex == R.string.create_odex_file) {
						io.CreateOdex(fi);
					} else if (SelectedContextmenuItemIndex == R.string.menu_delete_deodex_odexfile) {
						io.DeleteDeodexOdex(fi);
					} else if (SelectedContextmenuItemIndex == R.string.move_app_to_data_app) {
						io.MoveAppToData(fi);
					} else if ((SelectedContextmenuItemIndex == R.string.update_system_file) ||
							(SelectedContextmenuItemIndex == R.string.update_and_odex_system_file)) {
						// An update reuses the folder and file name of the existing system copy;
						// odex is requested only for update_and_odex_system_file.
						io.MoveAppToSystemOrVendor(fi, fi.SystemPath.RealFolder(), (SelectedContextmenuItemIndex == R.string.update_and_odex_system_file), fi.SystemPath.fullFileName());
						// convert to system app
					} else if ((SelectedContextmenuItemIndex == R.string.move_app_to_system_app) ||
							(SelectedContextmenuItemIndex == R.string.odex_to_system_app)) {
						// New system or vendor installs pass an empty file name instead of an
						// existing one.
						String path = "/system/app";
						io.MoveAppToSystemOrVendor(fi, path, (SelectedContextmenuItemIndex == R.string.odex_to_system_app), "");
						// convert to vendor app
					} else if ((SelectedContextmenuItemIndex == R.string.move_app_to_vendor_app) ||
							(SelectedContextmenuItemIndex == R.string.odex_to_vendor_app)) {
						String path = Vendor.get(rootShell).vendorDestPath;
						io.MoveAppToSystemOrVendor(fi, path, (SelectedContextmenuItemIndex == R.string.odex_to_vendor_app), "");
					} else if (SelectedContextmenuItemIndex == R.string.delete_system_apk) {
						// After a successful delete, each path whose file no longer exists is
						// nulled; an entry left in neither system nor data is removed, otherwise
						// it is marked as moved.
						if (io.DeleteApp(fi.SystemPath)) {
							io.DeleteDalvik(fi);
							if (fi.SystemPath != null)
								if (!rootShell.FileExists(fi.SystemPath.fullFileName()))
									fi.SystemPath = null;
							if (fi.DataPath != null)
								if (!rootShell.FileExists(fi.DataPath.fullFileName()))
									fi.DataPath = null;
							if ((!fi.IsInSystem()) && (!fi.IsInData())) {
								RemItems.add(fi);
							} else {
								fi.moved = true;
							}
						}
					} else if (SelectedContextmenuItemIndex == R.string.allways_delete_this_systemapk) {
						fi.allwaysDeleteThisSystemApk = true;
						io.SetAllwaysDeleteThisSystemApk(fi);
					} else if (SelectedContextmenuItemIndex == R.string.contextmenu_dont_allways_delete_this) {
						fi.allwaysDeleteThisSystemApk = false;
						io.SetAllwaysDeleteThisSystemApk(fi);
						// Entries with a cleanup task are removed from the view once the
						// always-delete mark is cleared.
						if (fi.cleanuptask > 0) RemItems.add(fi);
					} else if ((SelectedContextmenuItemIndex == R.string.ignore_this_item) ||
							(SelectedContextmenuItemIndex == R.string.dont_ignore_this)) {
						// Both menu ids toggle the flag instead of setting it, so the result
						// depends on the entry's current state; a newly ignored entry is removed
						// when the exclude-ignores setting is on.
						fi.ignoreThis = !fi.ignoreThis;
						io.SetIgnore(fi);
						fi.checked = false;
						if ((io.s.GetExcludeIgnores()) && (fi.ignoreThis)) RemItems.add(fi);
					} else if ((SelectedContextmenuItemIndex == R.string.menu_ignore_this_running) ||
							(SelectedContextmenuItemIndex == R.string.menu_dont_ignore_this_running)) {
						// Toggles the run-ignore flag in the same way and resets the sort value
						// and check mark.
						fi.ignoreRunThis = !fi.ignoreRunThis;
						io.SetIgnoreRun(fi);
						fi.sortvalue = 0;
						fi.checked = false;
					} else if (SelectedContextmenuItemIndex == R.string.allways_check_this_item) {
						// Only entries with a cleanup task are remembered; the "remember:" key
						// holds 1 here and 0 in forget_this_item, and is committed at once.
						if (fi.cleanuptask > 0) {
							io.s.prefs.edit().putInt("remember:" + fi.GetItemIdString(), 1).commit();
							fi.allwaysCheckThis = true;
							fi.checked = true;
						}
					} else if (SelectedContextmenuItemIndex == R.string.forget_this_item) {
						if (fi.cleanuptask > 0) {
							io.s.prefs.edit().putInt("remember:" + fi.GetItemIdString(), 0).commit();
							fi.checked = false;
							fi.allwaysCheckThis = false;
						}
					}
					// clear selection (!)
					if (SelectedContextmenuItemIndex != R.string.just_remember_this_app)
						if (!fi.allwaysCheckThis) fi.checked = false;
					// After any action the check mark is cleared, except for
					// just_remember_this_app or entries marked always-check, and every entry's
					// sort value is reset to 0.
					fi.sortvalue = 0;
				}
			}
			// Restores default priority for the pooled thread, as the send branch does.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		}
		return null;
	}
}
