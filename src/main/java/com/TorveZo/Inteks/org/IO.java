/*
 * Runs the app's file and package jobs as root shell commands: backing up and restoring packages,
 * moving apks between /data and /system, freezing, odexing, deleting, and keeping the marker files
 * behind the lists. Every shell step goes through run or pmInstall. These return false and log the
 * error when stderr has text, or when pm's stdout lacks "Success", so callers can chain steps and
 * stop at the first failure. A passed Fileinfos gets its paths (SystemPath, DataPath, OdexFile,
 * DalvikFile) changed only after the file work behind them succeeded. A file under /system is
 * first saved through SafetyCopy before it is overwritten or deleted.
 */
package com.TorveZo.Inteks.org;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The file and package jobs behind the lists and the context menu, run through the root shell.
 * Everything kept lives in TorveZoDir(): one folder per backed-up package, named after it and
 * holding <package>.apk, <package>.tar.gz (its /data/data folder), <package>.label and
 * <package>.png; the app's own folders ignores, ignoresrunning, allwaysdelete, send (and
 * HibernateCheckService's hibernates), whose names have no dot; and the safety copies
 * <file name>_<yyyyMMdd_HHmmss>.
 */
public class IO extends IOBase {
	public IO(Context con, root r) {
		super(con, r);
	}

	/** The package whose backup is being read, for the error logs. */
	static String lastapp = "";
	/**
	 * AddBackupfilesToZip appends this and getSCBFpackagename strips it, so both must agree:
	 * com.ex.app becomes com.ex.app_backup.tar.gz and back.
	 */
	static final String SendSuffix = "_backup.tar.gz";

	/**
	 * Runs cmd in the root shell. Any stderr output is logged and counts as failure.
	 */
	boolean run(String cmd) {
		myLogger.LogInfo(cmd);
		String err = r.sexec(cmd).Error;
		// Short-circuit: an empty stderr returns true without touching the logger, and only a
		// non-empty one is logged and decides the result through LogErr. Stdout is not looked at,
		// so a command that fails without writing to stderr still counts as success.
		return err.length() == 0 || myLogger.LogErr(err);
	}

	/**
	 * pm answers "Success" on stdout when the install worked.
	 */
	boolean pmInstall(String option, FileSize apk) {
		// option is placed right before the quote, so callers pass it with its own trailing space
		// or as "": "-s " gives pm install -r -s '<apk>'. The -r flag lets pm replace an installed
		// package.
		String cmd = "pm install -r " + option + "'" + apk.realPath() + "'";
		myLogger.LogInfo(cmd);
		suRes res = r.sexec(cmd);
		// Both streams go into the log because only stdout is checked for "Success".
		return res.Result.contains("Success") || myLogger.LogErr(res.Result + "\n" + res.Error);
	}

	/**
	 * The folder TorveZoDir()/name, made when missing.
	 */
	String AppDir(String name) {
		String dir = TorveZoDir() + "/" + name;
		// The ignores, ignoresrunning, allwaysdelete and send paths all come through here, so each
		// folder is made on first use.
		r.CheckCreateDir(dir);
		return dir;
	}

	/**
	 * An entry is an empty file named after the item in one of the app's folders.
	 */
	void SetEntry(String dir, String name, boolean set) {
		// touch on an existing entry changes nothing, so setting twice still leaves one file;
		// clearing goes through DeleteFile either way.
		if (set)
			run("{busybox} touch '" + dir + "/" + name + "'");
		else
			DeleteFile(dir + "/" + name);
	}

	/**
	 * Copies a file under /system to TorveZoDir()/<file name>_<yyyyMMdd_HHmmss> before it is
	 * deleted or overwritten.
	 */
	void SafetyCopy(String file) {
		// A path outside /system, a missing file, or a TorveZoDir that can't be made skips the
		// copy. Only the file name is kept, so /system/app/Upd.apk becomes Upd.apk_ plus the
		// current time as yyyyMMdd_HHmmss. Two copies of the same name made within one second get
		// the same name.
		if (file.startsWith("/system") && r.FileExists(file) && r.CheckCreateDir(TorveZoDir()))
			CopyFile(file, TorveZoDir() + "/" + FileSize.FilenameOnly(file) + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
	}

	static FileSize getBackupedApkFile(Fileinfos fi) {
		return getBackupedApkFile(fi.BackupPath);
	}

	/**
	 * The apk repeats the folder's own name: folder .../com.ex.app gives
	 * .../com.ex.app/com.ex.app.apk.
	 */
	static FileSize getBackupedApkFile(FileSize backupFolder) {
		return backupFolder.combine(backupFolder.FilenameOnly() + ".apk");
	}

	static FileSize GetBackupDataData(Fileinfos fi) {
		return GetBackupDataData(fi.BackupPath);
	}

	/**
	 * The archive is named the same way: .../com.ex.app gives .../com.ex.app/com.ex.app.tar.gz.
	 */
	static FileSize GetBackupDataData(FileSize backupFolder) {
		return backupFolder.combine(backupFolder.FilenameOnly() + ".tar.gz");
	}

	/**
	 * One entry per package folder; the app's own folders have no dot and safety copies end in
	 * _yyyyMMdd_HHmmss.
	 */
	public void GetBackupedApps() {
		// Holding the list's lock while it is cleared and refilled keeps other users of it from
		// seeing a half-built list; clearing first drops folders that are gone.
		synchronized (repository.listBackupedApps) {
			repository.listBackupedApps.clear();
			for (FileSize fs : new FileSize(TorveZoDir(), 0, r).getFileList("")) {
				String name = fs.FilenameOnly();
				// Every listed name is recorded, including the ones the test below skips.
				lastapp = name;
				// com.ex.app is kept. ignores is skipped for having no dot. Upd.apk_ followed by
				// eight digits, an underscore and six digits is skipped even though it has a dot.
				if (name.contains(".") && !name.matches(".*_[0-9]{8}_[0-9]{6}")) {
					fs.packageName = name;
					repository.listBackupedApps.add(fs);
				}
			}
		}
	}

	/**
	 * A backups tab entry comes with no label: it takes the installed label and path, else the
	 * kept apk's label, else the kept label, else the package name.
	 */
	public void UpdateBackupFileInfo(PackageManager pm, Fileinfos fi) {
		String dir = TorveZoDir() + "/" + fi.packageName;
		// BackupPath must be set before the two checks below, because getBackupedApkFile and
		// GetBackupDataData build their paths from it.
		fi.BackupPath = new FileSize(dir, dir, true, r);
		fi.hasApkBackup = getBackupedApkFile(fi).Exists();
		fi.hasDataBackup = GetBackupDataData(fi).Exists();
		if (fi.label == null) {
			try {
				PackageInfo pi = pm.getPackageInfo(fi.packageName, 0);
				fi.label = pm.getApplicationLabel(pi.applicationInfo).toString();
				tools.GetPathFromPackageInfo(r, pi, fi);
			} catch (PackageManager.NameNotFoundException e) {
				String apk = getBackupedApkFile(fi).realPath();
				// The archive is parsed only when the kept apk exists; a null result falls through
				// to the .label file.
				PackageInfo pi = fi.hasApkBackup ? pm.getPackageArchiveInfo(apk, 0) : null;
				if (pi != null) {
					// An applicationInfo from getPackageArchiveInfo has no source paths, and the
					// label can only be loaded from the apk once sourceDir and publicSourceDir
					// point at it.
					pi.applicationInfo.sourceDir = apk;
					pi.applicationInfo.publicSourceDir = apk;
					fi.label = pm.getApplicationLabel(pi.applicationInfo).toString();
				} else {
					fi.label = r.Cat(dir + "/" + fi.packageName + ".label");
					// An empty .label read ends at the package name as the label.
					if (fi.label.length() == 0)
						fi.label = fi.packageName;
				}
			}
		}
	}

	/**
	 * Full backup (apk and data), data only, or remember (neither); each keeps the label and the
	 * icon.
	 */
	public void CreateBackup(Fileinfos fi, boolean apk, boolean data) {
		// AppDir makes the package folder first, so the copy, tar and echo below have somewhere to
		// write.
		FileSize folder = new FileSize(AppDir(fi.packageName), 0, r);
		if (apk)
			CopyFile(fi.ApkFile().realPath(), getBackupedApkFile(folder).fullFileName());
		if (data)
			run("{busybox} tar -czf '" + GetBackupDataData(folder).fullFileName() + "' -C /data/data '" + fi.packageName + "'");
		// The label is shell-quoted as a whole, so spaces or quotes in it stay in the text written
		// to <package>.label.
		run("echo " + FileSize.shellQuote(fi.label) + " > '" + folder.fullFileName() + "/" + fi.packageName + ".label'");
		try {
			PackageManager pm = _con.getPackageManager();
			Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(fi.packageName, 0));
			// Whatever the icon's own size, setBounds scales it to fill a 72x72 ARGB bitmap.
			Bitmap bmp = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, 72, 72);
			icon.draw(new Canvas(bmp));
			// This is written by the app process itself, not the root shell. Any failure here,
			// such as a package that isn't installed, is only logged, and the apk, data and label
			// already written stay in place.
			FileOutputStream out = new FileOutputStream(folder.fullFileName() + "/" + fi.packageName + ".png");
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			myLogger.LogErr("backup icon " + fi.packageName, e);
		}
	}

	public void DeleteBackup(Fileinfos fi) {
		DeleteDir(fi.BackupPath.fullFileName());
	}

	/**
	 * Packs the backup folder into send/<package>_backup.tar.gz, the folder inside named after the
	 * package.
	 */
	public String AddBackupfilesToZip(Fileinfos fi) {
		// A backup folder .../com.ex.app gives send/com.ex.app_backup.tar.gz.
		String zip = AppDir("send") + "/" + fi.BackupPath.FilenameOnly() + SendSuffix;
		// -C the parent with the folder name as the member, so the archive's top entry is the
		// package folder itself.
		run("{busybox} tar -czf '" + zip + "' -C '" + fi.BackupPath.Folder() + "' '" + fi.BackupPath.FilenameOnly() + "'");
		return zip;
	}

	public String getSCBFpackagename(String path) {
		// Reverses AddBackupfilesToZip's name: .../send/com.ex.app_backup.tar.gz gives com.ex.app.
		return FileSize.FilenameOnly(path).replace(SendSuffix, "");
	}

	public String getSCBFolderImTar(String path) {
		// The folder inside the archive is named after the package, so both answers are the same.
		return getSCBFpackagename(path);
	}

	public boolean restoreInstallApkFile(FileSize apk) {
		return pmInstall("", apk);
	}

	/**
	 * Unpacks into /data/data/<package> and gives it to the installed package's uid.
	 */
	public boolean RestoreDataDataTar(String packageName, FileSize DataTarGz) {
		try {
			// The package must already be installed: its uid comes from the package manager, and a
			// missing package is logged and fails before anything is unpacked.
			int uid = _con.getPackageManager().getApplicationInfo(packageName, 0).uid;
			// chown runs only when tar left stderr empty; uid 10057 gives chown -R 10057:10057 on
			// /data/data/<package>.
			return run("{busybox} tar -xzf '" + DataTarGz.realPath() + "' -C /data/data")
					&& run("{busybox} chown -R " + uid + ":" + uid + " '/data/data/" + packageName + "'");
		} catch (PackageManager.NameNotFoundException e) {
			return myLogger.LogErr("restore data of " + packageName, e);
		}
	}

	public boolean GetIgnore(Fileinfos fi) {
		return r.FileExists(AppDir("ignores") + "/" + fi.GetItemIdString());
	}

	public void SetIgnore(Fileinfos fi) {
		SetEntry(AppDir("ignores"), fi.GetItemIdString(), fi.ignoreThis);
	}

	public boolean GetIgnoreRun(Fileinfos fi) {
		return r.FileExists(AppDir("ignoresrunning") + "/" + fi.GetItemIdString());
	}

	public void SetIgnoreRun(Fileinfos fi) {
		SetEntry(AppDir("ignoresrunning"), fi.GetItemIdString(), fi.ignoreRunThis);
	}

	public String AllwaysDelSysDirPath() {
		return AppDir("allwaysdelete");
	}

	/**
	 * The entry is the system apk's file name, which a cleanup row holds in packageName.
	 */
	public void SetAllwaysDeleteThisSystemApk(Fileinfos fi) {
		// For the apps tab SystemApkName names the same entry, so a cleanup row and an apps row
		// for Always.apk both write allwaysdelete/Always.apk.
		SetEntry(AllwaysDelSysDirPath(), fi.cleanuptask > 0 ? fi.packageName : fi.SystemApkName(), fi.allwaysDeleteThisSystemApk);
	}

	/**
	 * Deletes a file or folder, an apk together with its .odex, and says whether it is gone.
	 */
	public boolean DeleteApp(FileSize app) {
		String file = app.fullFileName();
		// The .odex is removed first through the same method, so it is safety-copied too. Its
		// result is ignored, so a missing .odex doesn't fail the apk delete: /system/app/Del.apk
		// also takes /system/app/Del.odex.
		if (file.endsWith(".apk"))
			DeleteApp(new FileSize(file.replace(".apk", ".odex"), 0, r));
		SafetyCopy(file);
		DeleteFile(file);
		// Success is judged by the file being gone afterwards, not by DeleteFile's answer.
		return !r.FileExists(file);
	}

	public void DeleteDalvik(Fileinfos fi) {
		// DalvikFile is cleared only when the delete reports success; otherwise the row keeps
		// pointing at the cache file.
		if (fi.IsDalvik() && DeleteFile(fi.DalvikFile.fullFileName()))
			fi.DalvikFile = null;
	}

	public void FixPermissions(FileSize apk) {
		run("{busybox} chmod 644 '" + apk.fullFileName() + "'");
	}

	/**
	 * Copies the data apk to destFullFileName, or destFolder/<its name> when that is "". A vendor
	 * place with symlinks gets /system/app/<name> linked to the copy.
	 */
	public void MoveAppToSystemOrVendor(Fileinfos fi, String destFolder, boolean odex, String destFullFileName) {
		String name = fi.DataPath.FilenameOnly();
		// DataPath /data/app/com.ex.tosys-1.apk with destFolder /system/app gives
		// /system/app/com.ex.tosys-1.apk.
		String dest = destFullFileName.length() > 0 ? destFullFileName : destFolder + "/" + name;
		String sys = dest;
		SafetyCopy(dest);
		// The copy and the chmod 644 (rw-r--r--) must both work before anything is removed;
		// otherwise the data apk and the row stay as they were.
		if (!CopyFile(fi.DataPath.fullFileName(), dest) || !run("{busybox} chmod 644 '" + dest + "'"))
			return;
		// sys becomes the row's SystemPath: the link under /system/app when one is made, else dest
		// itself.
		if (Vendor.get(r).vendorWithSymlinks && !dest.startsWith("/system/app/")) {
			sys = "/system/app/" + name;
			if (!run("{busybox} ln -s -f '" + dest + "' '" + sys + "'"))
				return;
		}
		// The data apk and its dalvik cache go only after the new copy, and any link, exist.
		DeleteFile(fi.DataPath.fullFileName());
		DeleteDalvik(fi);
		fi.SystemPath = new FileSize(sys, r);
		fi.DataPath = null;
		fi.moved = true;
		// CreateOdex runs last, after the row already points at the new place.
		if (odex)
			CreateOdex(fi);
	}

	public void MoveAppToData(Fileinfos fi) {
		String dest = "/data/app/" + fi.SystemPath.FilenameOnly();
		// DeleteApp also removes a .odex beside the apk and safety-copies both. If the copy or the
		// delete fails, the row's paths and moved flag stay unchanged.
		if (!CopyFile(fi.SystemPath.realPath(), dest) || !DeleteApp(fi.SystemPath))
			return;
		DeleteDalvik(fi);
		fi.DataPath = new FileSize(dest, r);
		fi.SystemPath = null;
		// The .odex was deleted together with the system apk, so the row drops it.
		fi.OdexFile = null;
		fi.moved = true;
	}

	/**
	 * The bundled dexoptwrapper writes <apk name>.odex beside the apk; then, as set, the bundled
	 * zip removes classes.dex from the apk and the bundled zipalign aligns it.
	 */
	public void CreateOdex(Fileinfos fi) {
		String apk = fi.ApkFile().fullFileName();
		// /system/app/Odx.apk gives /system/app/Odx.odex.
		String odex = apk.replace(".apk", ".odex");
		SafetyCopy(odex);
		if (!run(r.bin("dexoptwrapper") + " '" + apk + "' '" + odex + "'"))
			return;
		// classes.dex is removed only after the odex was written, and the apk is safety-copied
		// first because zip -d changes it in place.
		if (s.GetRemoveClassesDexOnOdex()) {
			SafetyCopy(apk);
			if (run(r.bin("zip") + " -d '" + apk + "' classes.dex") && s.GetZipAlingAfterRemoveClassesDexOnOdex())
				run(r.bin("zipalign") + " -f 4 '" + apk + "' '" + apk + ".tmp' && {busybox} mv -f '" + apk + ".tmp' '" + apk + "'");
		}
		// Set even when the zip or zipalign step failed, since the odex itself was written.
		fi.OdexFile = new FileSize(odex, r);
	}

	public void DeleteDeodexOdex(Fileinfos fi) {
		// The odex path has no .apk, so DeleteApp doesn't recurse; it still safety-copies a
		// /system file.
		if (DeleteApp(fi.OdexFile))
			fi.OdexFile = null;
	}

	public void FreezeSystemAppRename(Fileinfos fi) {
		String apk = fi.SystemPath.fullFileName();
		// Freeze.apk becomes Freeze.apk_, and unFreezeApp drops exactly that last character to
		// undo it.
		if (MoveFile(apk, apk + "_"))
			fi.SystemPath = new FileSize(apk + "_", r);
	}

	public void FreezeSystemOrDataAppDisable(Fileinfos fi) {
		// isDisabled is set only when pm disable left stderr empty.
		if (run("pm disable '" + fi.packageName + "'"))
			fi.isDisabled = true;
	}

	/**
	 * Renames a frozen apk back, else enables the package, or the service of a service row.
	 */
	public void unFreezeApp(Fileinfos fi) {
		// A service row enables <package>/<ServiceName>, such as
		// com.ex.tsk/com.ex.tsk.SyncService, quoted as one argument.
		if (fi.isRenamed()) {
			String apk = fi.ApkFile().fullFileName();
			// Freeze.apk_ becomes Freeze.apk.
			String unfrozen = apk.substring(0, apk.length() - 1);
			if (MoveFile(apk, unfrozen)) {
				fi.SystemPath = new FileSize(unfrozen, r);
				fi.isDisabled = false;
			}
		} else if (run("pm enable " + FileSize.shellQuote(fi.packageName + (fi.isService() ? "/" + fi.ServiceName : ""))))
			fi.isDisabled = false;
	}

	public void ReinstallApp(Fileinfos fi) {
		pmInstall("", fi.ApkFile());
	}

	public void ReinstallAppToSdCard(Fileinfos fi) {
		// All three keep pm's -r: "" lets pm choose the location, -s asks for external storage and
		// -f for internal.
		pmInstall("-s ", fi.ApkFile());
	}

	public void ReinstallAppToData(Fileinfos fi) {
		pmInstall("-f ", fi.ApkFile());
	}

	public void TerminateApp(Fileinfos fi) {
		// Non-positive PIDs are skipped, and the package is force-stopped in any case; PIDs is
		// cleared afterwards so the row no longer lists processes.
		for (int pid : fi.PIDs)
			if (pid > 0)
				run("{busybox} kill -9 " + pid);
		run("am force-stop '" + fi.packageName + "'");
		fi.PIDs.clear();
	}

	public void suhide(Fileinfos fi) {
		// suhide's add and rm take the app's UID, not its package name.
		run("/su/suhide/add " + fi.UID);
	}

	public void suunhide(Fileinfos fi) {
		run("/su/suhide/rm " + fi.UID);
	}
}
