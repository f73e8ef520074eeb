/*
 * Collects cleanup candidates and appends them as Fileinfos entries to AppItems in stages. It
 * looks at old safety copies, fixed known files, preinstall folders, listed system apks, unused
 * dalvik files, data folders of unknown packages, unmounted asec containers, app caches and empty
 * playlists. The cleanuptask codes set here mark kinds: 1 for bundled file lists, 2 for caches, 3
 * for playlists and 4 for dead data folders. Progress is published between stages, and stopme can
 * end the scan after the bloatware, dalvik and playlist stages. A complete run ends by restoring
 * each entry's checked state from "remember:" preferences.
 */
package com.TorveZo.Inteks.org;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class SearchForCleanupsTask extends myBaseAsyncTask
{

	SearchForCleanupsTask(Context myViewPagerAct, ItemsAdapter adpt)
	{
		super(myViewPagerAct, adpt);
	}

	/**
	 * 86,400,000 ms, used to turn a safety copy's age into whole days.
	 */
	long numberOfMSInADay = 1000l * 60L * 60L * 24L;

	@Override
	protected Void doInBackground(Void... params)
	{
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// A debugger gets uncaught exceptions; otherwise a failure is logged and "fatalerror" is
		// set to 1.
		if (Debug.isDebuggerConnected())
			GetAllCleanupsFunc(AppItems);
		else try
		{
			GetAllCleanupsFunc(AppItems);
		}
		catch (Exception e)
		{
			myLogger.LogErr("FillListview", e);
			io.s.prefs.edit().putInt("fatalerror", 1).commit();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		repository.CleanupRefreshNeeded = false;
	}

	Drawable SchoolIcon;

	void GetAllCleanupsFunc(ArrayList<Fileinfos>FIS)
	{
		final int max = 100;
		myLogger.LogInfo("init filllistview");

		// The preference defaults to 1, so ignored entries are dropped unless it is set to 0 or
		// below.
		boolean hideIgnores = io.s.prefs.getInt("excludeIgnores", 1) > 0;
		Fileinfos OldSaftyBackup = new Fileinfos();
		OldSaftyBackup.CleanupFileList=getOldSaftyBackups();
		// The group is added only when CleanUpMB() exceeds 0.01.
		if (OldSaftyBackup.CleanUpMB() > 0.01)
		{
			OldSaftyBackup.label = "Old Torvezo safety copies";
			OldSaftyBackup.cleanuptask = 1;
			OldSaftyBackup.packageName="com.TorveZo.Inteks.org";
			FIS.add(OldSaftyBackup);
		}
		publishProgress(10, max, R.string.read_filesystem);
		GetAllFiles();
		CheckCleanupFile(FIS, "Delete iddd Agent", "/system/bin/iddd");
		// The dop.iso candidates are considered only while /data/app/PcCompanion.apk is absent.
		if (!r.FileExists("/data/app/PcCompanion.apk"))
		{
			CheckCleanupFile(FIS, "Delete Dop.iso", "/data/dop.iso");
			CheckCleanupFile(FIS, "Delete Dop.iso", "/system/etc/dop.iso");
		}
		int polar = repository.listSystemAppApkContainsLike("olaris");
		// A negative result means no system apk name matches "olaris"; only then are the polaris
		// libraries offered.
		if (polar < 0)
		{
			CheckCleanupFile(FIS, "Delete libpolarisofficedump", "/system/lib/libpolarisofficedump.so");
			CheckCleanupFile(FIS, "Delete libpolarisviewer4.so", "/system/lib/libpolarisviewer4.so");
			CheckCleanupFile(FIS, "Delete libpolarisofficedump", "/system/lib/libpolarisoffice_tablet.so");
		}

		myLogger.LogInfo("get iddd agent");
		// The same asec file is checked both under the internal sdcard and under /mnt/secure/asec.
		CheckCleanupFile(FIS, "Delete smdl2tmp1.asec", r.getInternalSdcard() + "/.android_secure/smdl2tmp1.asec");
		CheckCleanupFile(FIS, "Delete smdl2tmp1.asec", "/mnt/secure/asec/smdl2tmp1.asec");
		myLogger.LogInfo("get asec");

		// get Custom Apps

		if (io.s.prefs.getInt("searchpreinstalls", 1) > 0)
		{
			// Each node listed with "*.*" is offered under its path minus the folder prefix. A
			// failure in one folder is logged and the next folder is still tried.
			String[] CustomAppsFolder = new String[] {
					"/vendor/overlay/framework/",
					"/system/etc/customization/applications/",
					"/system/etc/product/applications/"
			};
			for (String CAF : CustomAppsFolder)
				try
				{
					String[] DataData = r.GetDirNodes(CAF + "*.*");
					for (String df : DataData)
						CheckCleanupFile(FIS, df.replace(CAF, ""), df);
				}
				catch (Exception e)
				{
					myLogger.LogErr("Can't get CustomApps:" + CAF, e);
				}
		}

		myLogger.LogInfo("get bloatware");
		List<FileSize> allSysDeletes = getAllSystemApkDeletes();
		if (allSysDeletes != null) for (FileSize sysApkDelete : allSysDeletes)
		{
			// Only names from the always-delete list that also appear among the system apks are
			// used, with the full path of the matching system entry. A non-null result is flagged
			// and added here.
			int i = repository.listSystemAppApkContains(sysApkDelete.FilenameOnly());
			if (i >= 0)
			{
				Fileinfos fi = CheckCleanupFile(sysApkDelete.FilenameOnly(), repository.listSystemAppApk.get(i).fullFileName());
				if (fi != null)
				{
					fi.allwaysDeleteThisSystemApk = true;
					FIS.add(fi);
				}
			}
		}
		if (stopme) return;
		publishProgress(20, max, R.string.dalvik_files);

		try
		{
			Fileinfos dexFi = new Fileinfos();
			dexFi.CleanupFileList = GetUnusedDexFiles(repository.listDataAppApk, repository.listSystemAppApk);
			if (dexFi.CleanUpMB() > 0.01)
			{
				dexFi.label = "Cleanup Dalvik-Cache";
				dexFi.cleanuptask = 1;
				// packageName holds display text here, for example "12 unused Dalvikfiles found".
				dexFi.packageName = dexFi.CleanupFileList.size() + " unused Dalvikfiles found";
				FIS.add(dexFi);
			}
		}
		catch (Exception e)
		{
			myLogger.LogErr("Can't get dexfile:", e);
		}
		myLogger.LogInfo("get dalvikfiles");
		if (stopme) return;
		publishProgress(40, max, R.string.data_data);
		boolean searchSD = io.s.prefs.getInt("cleanSDCard", 1) > 0;

		// Defaults to 2, and is compared below with the MeinProspektXL folder size.
		float limitMBsdcard = io.s.prefs.getFloat("sdcardlimit", 2);
		try
		{
			ArrayList<FileSize> DataData = GetUnusedDataData(pm, searchSD);
			// Folders of 0.004 or less are skipped. Folders of one package share one cleanuptask 4
			// entry, so a /data/data folder and an Android/data folder of the same name end in one
			// list, labelled by the first one found.
			for (FileSize df : DataData) if (df.sizeMB() > 0.004)
			{
				Fileinfos fi = GetDataDataCleanupForPackage(FIS, df.packageName);
				boolean thisisnew = false;
				if (fi == null)
				{
					thisisnew = true;
					fi = new Fileinfos();
					if (df.fullFileName().startsWith(r.getInternalSdcard())) fi.label = "Delete Dead Sdcard Datafolder";
					else
						fi.label = "Delete Dead Datafolder";
					fi.cleanuptask = 4;
					fi.packageName = df.packageName;
					fi.CleanupFileList = new ArrayList<FileSize>();
				}
				fi.CleanupFileList.add(df);
				fi.ignoreThis = io.GetIgnore(fi);
				// The folder is already in an existing group's list here; an ignored group is
				// withheld only when it is new.
				if (fi.ignoreThis && hideIgnores) continue;
				if (thisisnew) FIS.add(fi);
			}
		}
		catch (Exception e)
		{
			myLogger.LogErr("Can't get datadata:", e);
		}
		myLogger.LogInfo("check datadata");

		// asec containers that are not mounted
		try
		{
			suRes res = r.sexec("mount");
			String mounts = res.Result;
			String[] asecs = r.GetDirNodes("/mnt/secure/asec/*.asec");
			for (String asec : asecs)
			{
				// A container such as /mnt/secure/asec/foo.asec is expected to be mounted at
				// /mnt/asec/foo; if that path is missing from the mount output, it is offered.
				String asecmount = asec.replace("/mnt/secure/asec/", "/mnt/asec/").replace(".asec", "");
				if (!mounts.contains(asecmount)) CheckCleanupFile(FIS, asecmount, asec);
			}
		}
		catch (Exception e)
		{
			myLogger.LogErr("Can't get dead Asecs", e);
		}

		// Get all app caches

		publishProgress(60, max, R.string.app_caches);
		try
		{
			List<FileSize> appcaches = GetAppCaches();
			for (FileSize csize : appcaches)
			{
				Fileinfos fi = new Fileinfos("Clear Cache " + csize.packageName, csize.packageName, csize, 2);
				fi.ignoreThis = io.GetIgnore(fi);
				if (fi.ignoreThis && hideIgnores) continue;
				FIS.add(fi);
			}
		}
		catch (Exception e)
		{
			myLogger.LogErr("Can't get appcaches:", e);
		}

		if (r.IntSdCardMounted())
		{
			String meinprospektFullpath = r.getInternalSdcard() + "/meinprospektxl_/";
			// du with depth 0 prints one total line whose first column is parsed as kilobytes. For
			// example, 20480 gives 20 MB, above the default limit of 2. An unparsable value leaves
			// isize 0, so with the default limit nothing is added.
			suRes result = r.sexec("{busybox}  du -d 0  " + meinprospektFullpath);
			String res = result.Result;
			String[] lines = res.split("\\n+");
			if (lines.length > 0 && lines[0].length() > 0)
			{
				String[] csize = lines[0].split("\\s+|\\t+");
				int isize = 0;
				try
				{
					isize = Integer.parseInt(csize[0]);
				}
				catch (Exception e)
				{
				}
				float fsize = isize / 1024f;
				if (fsize > limitMBsdcard)
				{
					Fileinfos fi = new Fileinfos("Clear Cache MeinProspektXL", "", new FileSize(meinprospektFullpath, fsize, r), 2);
					fi.ignoreThis = io.GetIgnore(fi);
					// Added unless the entry is both ignored and hidden.
					if (!fi.ignoreThis || !hideIgnores) FIS.add(fi);
				}
			}
		}

		// End get all app caches
		myLogger.LogInfo("check appcaches");

		// Check Playlists

		publishProgress(80, max, R.string.check_playlists);
		try
		{
			if (EmptyPlaylistsExist()) FIS.add(new Fileinfos("Remove Empty Playlists", "", new FileSize("", 0d, r), 3));
		}
		catch (Exception e)
		{
			myLogger.LogErr("Can't get playlists:", e);
		}
		// End Check Playlists
		myLogger.LogInfo(_con.getString(R.string.check_playlists));

		if (stopme) return;
		myLogger.LogInfo("get files");
		publishProgress(90, max, R.string.data_packages);
		for (Fileinfos fi : FIS)
		{
			// Reached only when the scan was not stopped; each entry is pre-checked if its
			// "remember:" preference is above 0.
			fi.allwaysCheckThis = io.s.prefs.getInt("remember:" + fi.GetItemIdString(), 0) > 0;
			fi.checked = fi.allwaysCheckThis;
		}
		myLogger.LogInfo("check datafiles");

		myLogger.LogInfo("sort");
		publishProgress(95, max, R.string.sorting);
	}

	/**
	 * Returns the first dead-data-folder entry with this package name, or null.
	 */
	private Fileinfos GetDataDataCleanupForPackage(ArrayList<Fileinfos> fIS, String packageName)
	{
		for(Fileinfos fileinfos : fIS)
			if(fileinfos.cleanuptask==4 &&  fileinfos.packageName.equals(packageName))
				return fileinfos;
		return null;
	}

	private  ArrayList<FileSize> getOldSaftyBackups()
	{
		ArrayList<FileSize> oldSaftyBackupsResult = new ArrayList<FileSize>();
		FileSize oldSaftyBackups = new FileSize(io.TorveZoDir(), r);
		if (oldSaftyBackups.Exists())
		{

			List <FileSize> arrOldSaftyBackups = oldSaftyBackups.getFileList("");
			if (arrOldSaftyBackups != null)
			{
				for (FileSize oldSaftyBackup : arrOldSaftyBackups)
				{
					// matches() needs the whole name, so it must end in _ plus 8 digits, _ plus 6
					// digits.
					if (oldSaftyBackup.FilenameOnly().matches(".*_[0-9]{8}_[0-9]{6}"))
					{
						Date d = getDateOfSafetyBackup(oldSaftyBackup);
						if (d != null)
						{
							long now = new Date().getTime();
							long dif = now - d.getTime();
							long difDays = dif / numberOfMSInADay;
							// Strictly more than 21 whole days old. The date is parsed without the
							// time, so a copy from 21 days ago is kept and one from 22 days ago is
							// collected.
							if (difDays > 21)
							{
								oldSaftyBackupsResult.add(oldSaftyBackup);
								myLogger.LogInfo(oldSaftyBackup.FilenameOnly() + " remove -> Days=" + difDays);
							}
							else
							{
								myLogger.LogInfo(oldSaftyBackup.FilenameOnly() + " keep ->Days=" + difDays);

							}
						}
					}
				}
			}
		}
		return oldSaftyBackupsResult;
	}
	private Date getDateOfSafetyBackup(FileSize oldSaftyBackup)
	{
		// name ends with _yyyymmdd_hhmmss, the date stands before the last '_'
		int posDatum = oldSaftyBackup.FilenameOnly().lastIndexOf('_') - 8;
		String Jahr = SubString(oldSaftyBackup.FilenameOnly(), posDatum, 4);
		int iJahr = Integer.parseInt(Jahr);
		posDatum += 4;
		String Monat = SubString(oldSaftyBackup.FilenameOnly(), posDatum, 2);
		int iMonat = Integer.parseInt(Monat);
		posDatum += 2;
		String Tag = SubString(oldSaftyBackup.FilenameOnly(), posDatum, 2);
		int iTag = Integer.parseInt(Tag);
		// The deprecated constructor takes the year minus 1900 and a 0-based month, and gives
		// local midnight.
		return new Date(iJahr - 1900, iMonat - 1, iTag);
	}
	String SubString(String txt, int start, int len)
	{
		// Takes len characters from start; an index past the end throws.
		return txt.substring(start, start + len);
	}

	@SuppressLint("NewApi")
	public ArrayList<FileSize> GetUnusedDataData(PackageManager pm, boolean searchSD)
	{
		ArrayList<FileSize> datafolders = new ArrayList<FileSize>();
		// Returns an empty list when the internal sdcard is not mounted, even for the /data roots.
		if(!r.IntSdCardMounted())return datafolders;
		List<String> RootPaths = new ArrayList<String>();
		RootPaths.add("/data/app-lib");
		RootPaths.add("/data/data");
		if (searchSD)
		{
			RootPaths.add("/data/media/obb");
			RootPaths.add(r.getInternalSdcard() + "/Android/data");
			RootPaths.add(r.getExternalSdcard() + "/Android/data");
		}
		List<String> excludes = new ArrayList<String>();
		excludes.add("com.chartboost.sdk");
		excludes.add("com.google.android.install");
		for (String RootPath : RootPaths)
		{
			// Each root is listed with a shell ls, one name per line; names without a '.' are
			// ignored.
			String ls = r.sexec("ls  " + RootPath).Result.trim();
			if (ls.length() == 0)
			{
				myLogger.LogInfo("ls " + RootPath + " is empty");
				continue;
			}
			// an error on one folder skips the rest of this root path
			try
			{
				String[] datadataFolder = ls.split("\n");

				for (String packageName : datadataFolder)
				{
					String val = packageName;
					if (val.contains("."))
					{
						if (excludes.contains(val))
						{
							myLogger.LogInfo("skipp");
							continue;
						}

						if (val.contains("empire")) myLogger.LogInfo("tetris");
						packageName = getAppLibFolderPackageName(val);
						PackageInfo pi = null;
						try
						{
							// The lookup tries flags 0 first, then GET_UNINSTALLED_PACKAGES; a
							// name unknown to both marks the folder as dead.
							pi = pm.getPackageInfo(packageName, 0);
						}
						catch (Exception e1)
						{
							myLogger.LogInfo("get data folder:" + e1.getMessage());
						}
						if (pi == null) try
						{
							pi = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
						}
						catch (Exception e1)
						{
							myLogger.LogInfo("get data folder2:" + e1.getMessage());
						}
						String thisFolder = RootPath + "/" + val;
						boolean kannweg = false;
						if (pi != null)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
							{
								String nativLibDir = pi.applicationInfo.nativeLibraryDir;
								// Under /data/app-lib a known package's folder is dead when its
								// path does not contain the package's nativeLibraryDir. Folders of
								// known packages under other roots are kept.
								if (RootPath.equals("/data/app-lib"))
								{
									if (!thisFolder.contains(nativLibDir)) kannweg = true;
									else kannweg = false;
								}
							}
						}
						else kannweg = true;
						if (kannweg)
						{
							double size = r.GetFolderSizeKB(thisFolder);
							// GetFolderSizeKB is converted to MB.
							size = size / 1024f;
							datafolders.add(new FileSize(thisFolder, size, packageName, r));
						}

					}
				}
			}
			catch (Exception e)
			{
				myLogger.LogErr("cant splitt " + ls, e);
			}
		}
		return datafolders;
	}
	String getAppLibFolderPackageName(String FolderName)
	{
		int pfadTrenner = FolderName.lastIndexOf("/");
		if (pfadTrenner >= 0) FolderName = FolderName.substring(pfadTrenner);
		// Both Google backup names map to one package, so the ".backup" stripping below cannot
		// shorten them.
		if (FolderName.equalsIgnoreCase("com.google.android.backup") || FolderName.equalsIgnoreCase("com.google.android.backup.backup"))
		{
			return "com.google.android.backup";
		}
		if (FolderName.endsWith(".backup"))
		{
			// Removes the 7-character ".backup" suffix.
			FolderName = FolderName.substring(0, FolderName.length() - 7);
		}
		// strip a trailing -1, -2 ... suffix
		final int evtMinusPos = FolderName.length() - 2;
		// A '-' second from the end marks a one-digit suffix: "com.example.app-1" becomes
		// "com.example.app", while "com.example.app-12" is unchanged.
		if (FolderName.charAt(evtMinusPos) == '-')
		{
			FolderName = FolderName.substring(0, evtMinusPos);
		}
		return FolderName;
	}
	private List<FileSize> getAllSystemApkDeletes()
	{
		// Lists the files under io.AllwaysDelSysDirPath(); their names are matched against system
		// apks, and the caller checks for null.
		return new FileSize(io.AllwaysDelSysDirPath(), r).getFileList();
	}
}
