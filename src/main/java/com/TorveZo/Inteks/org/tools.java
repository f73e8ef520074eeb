/*
 * Static helpers that answer yes/no questions about a selection of Fileinfos records: whether
 * every item, no item, or at least one item has a given flag, install location or backup. Most
 * predicates loop over the list and return at the first item that settles the answer, so an empty
 * list yields true for the "all"/"none" checks and false for the "at least one" checks. Other
 * helpers find a record by package name, probe an APK for classes.dex through a root shell, sort
 * an app's source path into its system, data or sdcard slot, and open the system app-details
 * screen.
 */
package com.TorveZo.Inteks.org;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.List;

public class tools {
	/**
	 * Intent action, extra keys and Settings component used by the two branches of
	 * showInstalledAppDetails.
	 */
	private static final String ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	private static final String APP_PKG_NAME_22 = "pkg";
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	
	/**
	 * Starts as Context.MODE_PRIVATE; it is public and non-final, so any code can reassign it.
	 */
	public static int prefsmode = Context.MODE_PRIVATE;

	/**
	 * Utility method to invoke installed application details settings
	 * 
	 * @param pkgName - package name of the app whose info needs to be displayed
	 */
	public static void showInstalledAppDetails(Context context, String pkgName) {
		Intent intent = new Intent();
		// From API 9 the public details action with a package URI is used; older releases lack
		// that action, so the Settings activity is addressed by class name and the package goes in
		// an extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// above 2.3
			intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
			// Builds a URI of the form package:<pkgName>; SCHEME is a compile-time constant, so
			// declaring it further down is fine.
			Uri uri = Uri.fromParts(SCHEME, pkgName, null);
			intent.setData(uri);
		} else {
			// below 2.3
			final String appPkgName = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
					: APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, pkgName);
		}
		// If no activity resolves the intent, the platform's ActivityNotFoundException propagates
		// to the caller.
		context.startActivity(intent);
	}
	private static final String SCHEME = "package";

	/**
	 * Linear scan with case-insensitive comparison, where the first match wins. A null list or no
	 * match gives null, and items without a package name are skipped. Packagename must be non-null
	 * whenever an item with a package name is reached.
	 */
	static Fileinfos FindFileInfo(List<Fileinfos> AppsFiles, String Packagename) {
		if (AppsFiles != null) {
			for (Fileinfos currentFileinfo : AppsFiles) {
				if (currentFileinfo.packageName != null)
					if (currentFileinfo.packageName
							.compareToIgnoreCase(Packagename) == 0)
						return currentFileinfo;
			}
			return null;
		} else
			return null;
	}

	/**
	 * True only when CanOdex holds for every item, checked in list order, with the scan stopping
	 * at the first failure.
	 */
	static boolean allcanodex(List<Fileinfos> thisItems, settings sets) {
		for (Fileinfos currentItem : thisItems)
			if (!CanOdex(currentItem, sets))
				return false;
		return true;
	}

	/**
	 * Lists the APK's entries through the root shell and greps for classes.dex, so true means the
	 * APK still carries its dex. An item with no APK file gives false without running a command.
	 */
	static boolean CanDeOdex(Fileinfos currentItem, root prueffen) {
		String cmd;
		if (currentItem.ApkFile() != null) {
			cmd = "{busybox} unzip -l '"
					+ currentItem.ApkFile().realPath()
					+ "' | {busybox} grep classes.dex";
			suRes aResult = prueffen.sexec(cmd);
			if (aResult.Result.contains("classes.dex"))
				return true;
			
		}
		return false;
	}

	/**
	 * All three conditions must hold. Example: with odexing allowed, an item that is not odexed
	 * and has ApkInfo.safeToOdex of 0 passes, while safeToOdex of -1 fails. An odexed item passes
	 * only when it is also in data.
	 */
	static boolean CanOdex(Fileinfos currentItem, settings sets) {
		// odexing must be allowed
		return (sets.odexingAllowed()
				// if its odex and not installed in data return false
				&& (!currentItem.IsOdex() || currentItem.IsInData())
				
				// and if apkInfo is set and not safe to odex retrn false
				&& (currentItem.ApkInfo==null || currentItem.ApkInfo.safeToOdex >= 0));
	}

	static boolean noneIgnoredRun(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (currentItem.ignoreRunThis)
				return false;
		return true;
	}

	/**
	 * Exact negation of oneHasLibs for the same list.
	 */
	public static boolean noneHasLibs(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (currentItem.hasLibs)
				return false;
		return true;
	}

	static boolean noneIgnored(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (currentItem.ignoreThis)
				return false;
		return true;
	}

	public static boolean noneAllwaysCheckThis(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (currentItem.allwaysCheckThis)
				return false;
		return true;
	}

	public static boolean allAllwaysDeleteSysApk(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.allwaysDeleteThisSystemApk)
				return false;
		return true;
	}

	static boolean allallwaysCheckThis(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.allwaysCheckThis)
				return false;
		return true;
	}

	static boolean allBackuped(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.IsBackuped())
				return false;
		return true;
	}

	static boolean allIgnoredRun(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.ignoreRunThis)
				return false;
		return true;
	}

	static boolean allIgnored(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.ignoreThis)
				return false;
		return true;
	}

	static boolean oneHasLibs(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (currentItem.hasLibs)
				return true;
		return false;
	}

	static boolean atLeast1Running(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.isRunning())
				return true;

		return false;
	}

	/**
	 * "Installed" here means ApkFile() is non-null.
	 */
	static boolean allInstalled(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.ApkFile() == null)
				return false;
		return true;
	}
	/**
	 * Each alternative must cover the whole list by itself: if one item is installed without a
	 * backup and another has only a backup, the result is false.
	 */
	public static  boolean allInstalledOrApkAvailable(List<Fileinfos> selectedItems) {
		return allInstalled(selectedItems) || allHasApkBackup(selectedItems);
	}
	static boolean allNotInstalled(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.ApkFile() != null)
				return false;
		return true;
	}

	/**
	 * An item is rejected when it is in system or data, even if it is also on the sdcard.
	 */
	static boolean allOnlyOnSdcard(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.IsInSystem() || currentItem.IsInData())
				return false;
			else if (!currentItem.IsOnSdcard())
				return false;

		return true;
	}

	/**
	 * A system item counts only when its real path starts with /system/app, so a system item
	 * elsewhere, for example under /vendor/app, passes. Any sdcard item fails.
	 */
	static boolean noneInRealSystem(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.IsInSystem()
					&& currentItem.SystemPath.realPath().startsWith(
							"/system/app"))
				return false;
			else if (currentItem.IsOnSdcard())
				return false;

		return true;
	}

	/**
	 * An item on the sdcard fails even if it is also in data.
	 */
	static boolean allInData(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.IsOnSdcard())
				return false;
			else if (!currentItem.IsInData())
				return false;
		return true;
	}

	static boolean noneInDataAndSystem(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.IsInSystemAndData())
				return false;

		return true;
	}

	/**
	 * Each item needs both locations and must be neither frozen nor disabled.
	 */
	static boolean allInDataAndSystem(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (!currentItem.IsInSystem() || !currentItem.IsInData()
					|| currentItem.isFrozenOrDisabled())
				return false;

		return true;
	}

	/**
	 * && binds tighter than ||, so an item fails when it is in neither location, or when it is
	 * frozen or disabled wherever it lives.
	 */
	static boolean allInDataOrSystem(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (!currentItem.IsInSystem() && !currentItem.IsInData()
					|| currentItem.isFrozenOrDisabled())
				return false;

		return true;
	}

	static boolean allInDataOrSdCard(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (!currentItem.IsOnSdcard() && !currentItem.IsInData())
				return false;

		return true;
	}

	static boolean allInSystem(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (!currentItem.IsInSystem())
				return false;

		return true;
	}

	/**
	 * Uses a substring match, not a prefix match. Example: a system path
	 * "/system/vendor/app/a.apk" with search entry "/vendor" gives false. Any sdcard item also
	 * gives false.
	 */
	public static boolean NoneInVendor(List<Fileinfos> myAppList,
			List<String> vendorSearchPathes) {
		for (Fileinfos currentItem : myAppList) {
			if (currentItem.IsInSystem()) {
				for (String spath : vendorSearchPathes) {
					if (currentItem.SystemPath.realPath().contains(spath))
						return false;
				}
			}
			if (currentItem.IsOnSdcard())
				return false;
		}

		return true;
	}

	static boolean nonFrozenOrDisabeld(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (currentItem.isFrozenOrDisabled())
				return false;
		return true;
	}

	/**
	 * True when every item is in system and none is in data; the frozen or disabled state is not
	 * checked.
	 */
	static boolean allOnlyInSystemOrFreezed(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (!currentItem.IsInSystem() || currentItem.IsInData())
				return false;

		return true;
	}

	static boolean allFrozenOrDisabled(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (!currentItem.isFrozenOrDisabled())
				return false;

		return true;
	}

	/**
	 * Only a cleanuptask above zero counts; zero and negative values are ignored.
	 */
	static boolean containsCleanups(List<Fileinfos> myAppList) {
		for (Fileinfos currentItem : myAppList)
			if (currentItem.cleanuptask > 0)
				return true;

		return false;
	}

	/**
	 * Tests isRenamed(), returning true for the first item for which it is false.
	 */
	public static boolean atLeastOneIsNotFrozen(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.isRenamed())
				return true;
		return false;
	}

	public static boolean atLeastOneIsNotDisabledNorFreezed(
			List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.isFrozenOrDisabled())
				return true;
		return false;
	}

	public static boolean allHasApkBackup(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.hasApkBackup)
				return false;
		return true;
	}

	public static boolean allHasDataBackup(List<Fileinfos> thisItems) {
		for (Fileinfos currentItem : thisItems)
			if (!currentItem.hasDataBackup)
				return false;
		return true;
	}

	/**
	 * Sorts sourceDir by prefix into one FileSize slot. Example: "/data/app/x-1.apk" sets DataPath
	 * and returns true. Framework paths return false and set nothing. Other prefixes, or a null
	 * sourceDir, leave fi untouched and return true.
	 */
	public static boolean GetPathFromPackageInfo(root prueffen,
			PackageInfo currentpackage, Fileinfos fi) {
		boolean backups = true;
		String sdirs = currentpackage.applicationInfo.sourceDir;
		if (sdirs != null) {
			if (sdirs.startsWith("/system/framework")
					|| sdirs.startsWith("/vendor/overlay/framework"))
				backups = false;
			else if (sdirs.startsWith("/system/app"))
				fi.SystemPath = new FileSize(sdirs, prueffen);
			else if (sdirs.startsWith("/data/app"))
				fi.DataPath = new FileSize(sdirs, prueffen);
			else if (sdirs.startsWith("/mnt/asec"))
				fi.SdcardPath = new FileSize(sdirs, prueffen);

		}
		return backups;
	}

	/**
	 * Prefix test against each entry, unlike the substring test in NoneInVendor.
	 */
	public static boolean startsWithOneOff(String search,
			List<String> vendorSearchPathes) {
		for (String spath : vendorSearchPathes) {
			if (search.startsWith(spath))
				return true;
		}
		return false;
	}

	/**
	 * An item with no ApkInfo counts as not safe, unlike CanOdex, where a missing ApkInfo passes;
	 * safe must be strictly positive.
	 */
	public static boolean allSafe2Remove(List<Fileinfos> selectedItems) {
		for (Fileinfos fi : selectedItems) {
			if (fi.ApkInfo == null || fi.ApkInfo.safe<=0) {
				return false;
			}
		}
		return true;
	}

	public static  boolean allAreServices(List<Fileinfos> myAppList) {
		for (Fileinfos fi : myAppList) {
			if (!fi.isService()) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Any state other than COMPONENT_ENABLED_STATE_DISABLED counts as enabled, including the
	 * default state. Every item needs its ServiceName set for the lookup.
	 */
	public static  boolean atleast1ServicesEnabled(PackageManager pm, List<Fileinfos> myAppList) {
		for (Fileinfos fi : myAppList) {
			int state = pm.getComponentEnabledSetting(new ComponentName(fi.packageName,fi.ServiceName));
			if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Per item, this is the complement of the enabled test above: true as soon as one service is
	 * reported as explicitly disabled.
	 */
	public static  boolean atleast1ServicesDisabled(PackageManager pm, List<Fileinfos> myAppList) {
		for (Fileinfos fi : myAppList) {
			int state = pm.getComponentEnabledSetting(new ComponentName(fi.packageName,fi.ServiceName));
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				return true;
			}
		}
		
		return false;
	}

}
