/*
 * Builds, on a background thread, the list of installed packages that the adapter shows, merging
 * package manager data with backups, file listings, dalvik cache files, running processes, memory
 * use and dumpsys battery data. doInBackground lowers the thread priority and calls
 * FillListViewFunc, which reports progress from 10 to 95 percent and returns early whenever stopme
 * is set. Entries already in AppItems are updated in place and only new packages are appended.
 * onPostExecute then clears repository.AppsRefreshNeeded.
 */
package com.TorveZo.Inteks.org;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.Elvazo.Inteks.org.myLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SearchForAppsTask extends myBaseAsyncTask {

	SearchForAppsTask(myViewPagerAct con,ItemsAdapter adpt)
	{
		super(con,adpt);
	}
	
    @Override
	protected Void doInBackground(Void... params) {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// error means "run inside the catch": with a debugger attached the scan runs unguarded so
		// exceptions reach the debugger, otherwise they are logged and flagged.
		boolean error = true;
		if (Debug.isDebuggerConnected()) 
			{error = false; FillListViewFunc(); }
		if (error)
		try {
			FillListViewFunc();
		} catch (Exception fe) {
			myLogger.LogErr("FillListview", fe);
		    // commit writes synchronously, so the fatalerror flag is stored before the task
		    // returns.
		    io.s.prefs.edit().putInt("fatalerror",1).commit();
		}
		return null;
	}
 
    @Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread and clears the flag even after an early stopme return or a caught
		// failure.
		repository.AppsRefreshNeeded = false;
	}

	void FillListViewFunc()
	{
	
		myLogger.LogInfo("init filllistview");
		// Any positive value hides packages whose ApkInfo.safe is negative, unless they run with
		// autostart or their dalvik file exceeds limit.
		boolean hideDontRemoves = io.s.prefs.getInt(
				"excludeDontRemoves", 0) > 0;
		float limit = io.s.prefs.getFloat(
				"appsizelimit", 0.02f);

		publishProgress(10, 100, R.string.read_backups);

		try {
			if (stopme)
				return;
			// A failure here is only logged with IO.lastapp, and the scan goes on without backup
			// data.
			io.GetBackupedApps();
		} catch (Exception ex) {
			myLogger.LogErr("GetBackupedApps:" + IO.lastapp, ex);
		}

		dumpsysParser dumpsys = new dumpsysParser(_con, r);
		
		publishProgress(20, 100, R.string.read_filesystem);
		GetAllFiles();

		if (stopme)
			return;
		publishProgress(25, 100, R.string.dalvik_files);
		GetAllDalvikFiles();

		List<PackageInfo> packs = pm.getInstalledPackages(0);
		// An empty result is retried once with GET_ACTIVITIES.
		if (packs.size() == 0) {
			myLogger.LogErr(
							"cant get packs with 0, try with PackageManager.GET_ACTIVITIES");
			packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		}
		List<ApplicationInfo> appls = pm.getInstalledApplications(0);
		if (stopme)
			return;
		myLogger.LogInfo("get files");
		publishProgress(36, 100, R.string.data_packages);
		getAppsList(repository.dataappslistpath, repository.listDataAppApk,packs, appls);

		myLogger.LogInfo("check datafiles");
		if (stopme)
			return;
		publishProgress(44, 100, R.string.system_packages);
		getAppsList(repository.systemappslistpath,repository.listSystemAppApk, packs, appls);

		myLogger.LogInfo("check systemfiles");

		// Maps each package name to its distinct pids; a process whose pkgList holds several
		// packages adds its pid to each of them.
		Hashtable<String, List<Integer>> processIds =new Hashtable<String, List<Integer>>();
		ActivityManager AM = (ActivityManager) _con.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningApps = AM.getRunningAppProcesses();
		if (runningApps != null) {
			for (RunningAppProcessInfo rapi : runningApps) {
				// Fill process
				for (String pks : rapi.pkgList) {
					if (!processIds.containsKey(pks))
						processIds.put(pks, new ArrayList<Integer>());
					if (!processIds.get(pks).contains(rapi.pid))
						processIds.get(pks).add(rapi.pid);
				}
			}
		}

		if (stopme)
			return;

		// Reset before the loop; only packages that pass every filter add their memory.
		repository.sumMEMMB = 0;

		myLogger.LogInfo("check runnings");
		publishProgress(45, 100, R.string.read_installed_apps);

		myLogger.LogInfo("get packages");
		int pinfocount = 0;
		// Each package's share of the 50 percent band: with 200 packages packsize is 0.25, so
		// after 36 packages pos is 10 and progress 55 is published. pos only reaches the publish
		// call on a new multiple of 5.
		float packsize = 50f / packs.size();
		int lastpos=0;

		Fileinfos fi;
		for (PackageInfo pinfo : packs) {
			if (stopme)
				return;
			boolean thisIsNew = false;

			if (pinfo.applicationInfo.uid < 0)
				myLogger.LogInfo(pinfo.packageName);
			fi = tools.FindFileInfo(AppItems, pinfo.packageName);
			if (fi == null) {
				thisIsNew = true;
				fi = new Fileinfos();
			}
			fi.CheckPackageInfo(pinfo);

			pinfocount++;

			int pos = (int) ((pinfocount * packsize)) + 1;
			if (pos!=lastpos)
			if (pos % 5 == 0) {
				publishProgress(pos + 45, 100, R.string.read_installed_apps);
				lastpos=pos;
			}

			// A package listed twice (a system app with an update) keeps one copy of each pid.
			fi.PIDs.clear();
			if (processIds.containsKey(fi.packageName))
				fi.PIDs.addAll(processIds.get(fi.packageName));
			if (fi.packageName.contains("word"))
				myLogger.LogInfo(fi.packageName);
			if (repository.systemappslistpath.containsKey(fi.packageName))
				fi.SystemPath = repository.systemappslistpath.get(fi.packageName);
			if (repository.dataappslistpath.containsKey(fi.packageName))
				fi.DataPath = repository.dataappslistpath.get(fi.packageName);

			// Packages found in neither app listing take their paths from PackageInfo and are
			// skipped if that fails.
			if (!fi.IsInData() && !fi.IsInSystem())
				if (!tools.GetPathFromPackageInfo(r, pinfo, fi)) {
					myLogger.LogInfo(fi.packageName);
					continue;
				}
			if (fi.ApkFile() == null) {
				myLogger.LogInfo("");
				if (!tools.GetPathFromPackageInfo(r, pinfo, fi)) {
					continue;
				}
			}


			// Frozen or disabled packages are dropped unless a process of theirs is running.
			if (!fi.isRunning()) {
				if (fi.isFrozenOrDisabled())
					continue;
			}

			if (!fi.isFrozenOrDisabled())
				fi.hasAuto = autoruns.getPackageAutorunsEnabled(pm,fi);

			fi.ApkInfo = apkdescriptions.apkDatabase.checkApkInfo(fi);

			if (fi.ApkInfo != null) {
				if (fi.ApkInfo.apkdesc)
					myLogger.LogErr("Update:" + fi.ApkNameOrgInfo()
							+ " -> " + fi.packageName);
				if (hideDontRemoves) {
					if (fi.ApkInfo.safe < 0) {
						boolean trotzdemanzeigen = false;
						if (fi.isRunning() && fi.hasAuto > 0)
							trotzdemanzeigen = true;
						else if (fi.IsDalvik()
								&& fi.DalvikFile.sizeMB() > limit)
							trotzdemanzeigen = true;
						if (!trotzdemanzeigen)
							continue;
					}
				}
			}
			// A package stays only if it is larger than limit, running, has autostart entries, or
			// sits in both system and data.
			if (!(fi.SizeMB() > limit) && !fi.isRunning()
					&& fi.hasAuto <= 0 && !fi.IsInSystemAndData()) {
				continue;
			}


			// These lookups run only for packages that passed the filters above.
			fi.BackupPath = repository.GetAppBackuped(fi);
			fi.DalvikFile = repository.getDalvikCacheDexFile(fi);
			fi.OdexFile = repository.listAppOdexGetCheck(fi);

			fi.ignoreThis = io.GetIgnore(fi);
			fi.ignoreRunThis = io.GetIgnoreRun(fi);
			fi.isHibernated = HibernateCheckService.GetHibernate(_con,r, fi.packageName);
			repository.listAppCheckLibs(fi);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				fi.nativeLibsDir=pinfo.applicationInfo.nativeLibraryDir;


			if (fi.isRunning()) {
				fi.MemoryMB = 0;
				// One getProcessMemoryInfo call per pid; total PSS comes in kB and is divided by
				// 1024 to give MB.
				for (int pid:fi.PIDs)
				{ fi.MemoryMB += AM.getProcessMemoryInfo(new int[]{pid})[0].getTotalPss()/1024f; }
				
				repository.sumMEMMB += fi.MemoryMB;
			}
			fi.CpuMAh = dumpsys.GetMilliAmps(pinfo);
			fi.wakelocks = dumpsys.getWakeLocks(pinfo);

			fi.label = pm.getApplicationLabel(pinfo.applicationInfo)
					.toString()+" "+pinfo.versionName;
			// Skipped entries that were already in AppItems remain there with the fields set
			// before their continue.
			if (thisIsNew)
				AppItems.add(fi);

		}

		myLogger.LogInfo("Used MEM = " + repository.sumMEMMB);

		myLogger.LogInfo("sort");
		publishProgress(95, 100, R.string.sorting);

	}
}
