/*
 * Holds the app-scan results as static lists and tables that all callers share. The
 * SetRefresh*Needed methods clear the lists behind one view and raise its flag, so code elsewhere
 * can refill them. Some file lists are cleared by more than one of these methods. The remaining
 * methods are lookups that scan these lists linearly, matching by file name, package name or APK
 * path, mostly case-insensitively. They return an index or -1, or an entry or null, for the first
 * match.
 */
package com.TorveZo.Inteks.org;

import android.content.pm.PackageInfo;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class repository {
	
	/**
	 * Item lists for the apps, backups, tasks, cleanup and frozen views; each is emptied by its
	 * SetRefresh method.
	 */
	static List<Fileinfos> appsItems = new  ArrayList<Fileinfos>();
	static List<Fileinfos> backupItems = new  ArrayList<Fileinfos>();
	static List<Fileinfos> taskItems = new  ArrayList<Fileinfos>(); 
	static List<Fileinfos> cleanupItems = new  ArrayList<Fileinfos>();
	static List<Fileinfos> frozenItems = new ArrayList<Fileinfos>();
	
	/**
	 * listDataAppApk, listSystemAppApk and listDalvikCacheDex are cleared by both
	 * SetRefreshCleanupNeeded and SetRefreshAppsNeeded, so either call forces both views to rescan
	 * them.
	 */
	static List<FileSize> listDalvikCacheDex = new ArrayList<FileSize>();
	static List<FileSize> listDataAppApk = new ArrayList<FileSize>();
	static List<FileSize> listSystemAppApk = new ArrayList<FileSize>();
	static List<FileSize> listAppOdex = new ArrayList<FileSize>();
	static List<FileSize> listSystemAppFreezed = new ArrayList<FileSize>();
	static List<String> listDataAppLibs = new ArrayList<String>();
	static List<FileSize> listBackupedApps = new ArrayList<FileSize>();

	/**
	 * These path tables are cleared only by SetRefreshAppsNeeded.
	 */
	static Hashtable<String, FileSize> systemappslistpath = new Hashtable<String, FileSize>();
	static Hashtable<String, FileSize> dataappslistpath = new Hashtable<String, FileSize>();

	
	static double sumMEMMB;
	
	static public boolean TasksRefreshNeeded; 
	/**
	 * Sets frozenRefreshNeeded, which is declared further down.
	 */
	static public void SetRefreshFrozenNeeded(  ){
			listSystemAppFreezed.clear();
			frozenItems.clear();
			frozenRefreshNeeded=true;
	}
	
	static public boolean CleanupRefreshNeeded; 
	public static void SetRefreshCleanupNeeded( ){
			listDataAppApk.clear();
			listSystemAppApk.clear();
			listDalvikCacheDex.clear();
			cleanupItems.clear();
			CleanupRefreshNeeded = true;
		}
	
	static public void SetRefreshTasksNeeded(){
			taskItems.clear();
			TasksRefreshNeeded = true;
	} 
	
	static public boolean BackupsRefreshNeeded;
	static public void SetRefreshBackupNeeded(){
			backupItems.clear();
			listBackupedApps.clear();
			BackupsRefreshNeeded = true;
		}

	static public boolean AppsRefreshNeeded;
	
	/**
	 * Clears the widest set of file lists, but leaves cleanupItems, the frozen lists and the
	 * backup lists untouched.
	 */
	public static void SetRefreshAppsNeeded()
	{
				appsItems.clear();
				
				listDataAppApk.clear();
				listAppOdex.clear();
				listSystemAppApk.clear();
				listDalvikCacheDex.clear();
				listDataAppLibs.clear();
				systemappslistpath.clear();
				dataappslistpath.clear();

				AppsRefreshNeeded = true;
	}
	
	static public boolean frozenRefreshNeeded;
	
	static FileSize getDalvikCacheDexFile(Fileinfos fi)
	{
			FileSize thisFile=null;
			String ApkName = "@" + fi.ApkNameOrgDalvik();
			if(ApkName.contains("pkg")) {
				ApkName = ApkName + "";
			}
				// A miss resets thisFile to null, so the method returns null when the loop runs
				// out without a match.
				for(int i=0;i<listDalvikCacheDex.size();i++) {
					thisFile = listDalvikCacheDex.get(i);
					if(thisFile.fullFileName().contains(ApkName))
						break;
					else
						thisFile = null;
				}
		return thisFile;
	}
	/**
	 * Substring match, so "Foo" matches "MyFoo.apk"; returns the first such index or -1.
	 */
	public static int listSystemAppApkContainsLike(String thisApk) {
		int retVal = -1;
		String filename;
		for(int i=0;i<listSystemAppApk.size();i++ )
			if( (filename=listSystemAppApk.get(i).FilenameOnly()).contains(thisApk)  ) {
				retVal = i;
				break;
			}
		return retVal;
	}
	/**
	 * Whole-name match ignoring case; returns the first such index or -1.
	 */
	public static int listSystemAppApkContains(String thisApk) {
		int retVal = -1;
		String filename;
		for(int i=0;i<listSystemAppApk.size();i++) 
			if( (filename=listSystemAppApk.get(i).FilenameOnly()).compareToIgnoreCase(thisApk)==0  ){
				retVal = i;
				break;
			}
		return retVal;
	}
	
	/**
	 * Searches the data APK list first, then the system list, and stops at the first equal name.
	 */
	static boolean dataApkOrSysApkListContains(String thisApk) {
		String filename;
		for(int i=0;i<listDataAppApk.size();i++ )
			if( (filename=listDataAppApk.get(i).FilenameOnly()).compareToIgnoreCase(thisApk)==0  ){
				return true;
			}
		for(int i=0;i<listSystemAppApk.size();i++ )
			if( (filename=listSystemAppApk.get(i).FilenameOnly()).compareToIgnoreCase(thisApk)==0  ){
				return true;
			}
		return false;
	}
	
	public static int odexlistContains(String thisapk) {
		int retVal = -1;
		// Every ".apk" in the name is replaced, so "Foo.apk" is looked up as "Foo.odex".
		String odexname = thisapk.replace(".apk", ".odex");
		String filename;
		for(int i=0;i<listAppOdex.size();i++) 
			if( (filename=listAppOdex.get(i).FilenameOnly()).compareToIgnoreCase(odexname)==0  ){
				retVal = i;
				break;
			}
		return retVal;
	}
	/**
	 * Returns null for apps on the SD card; otherwise it tries the odex named after
	 * ApkNameOrgDalvik(), then, for system apps only, the one named after SystemApkName().
	 */
	public static FileSize listAppOdexGetCheck(Fileinfos fi) {
		FileSize retval = null;
				if(!fi.IsOnSdcard()) {
					String ApkName = fi.ApkNameOrgDalvik();
					int appodexIdex =  odexlistContains(ApkName);
					if(appodexIdex>=0) {
						retval=listAppOdex.get(appodexIdex);
					}
					else if(fi.IsInSystem()) {
						String sysapk = fi.SystemApkName();
						appodexIdex =  odexlistContains(sysapk);
						if(appodexIdex>=0) {
							retval=listAppOdex.get(appodexIdex);
						}
					}
				}

		return retval;
	}
	
	/**
	 * Only ever sets hasLibs to true; a package that is not listed keeps whatever value it had.
	 */
	public static void listAppCheckLibs(Fileinfos fi)
	{
		String filename;
		for(int i=0;i<listDataAppLibs.size();i++ )
			if( (filename=listDataAppLibs.get(i)).compareToIgnoreCase(fi.packageName)  ==0){
				fi.hasLibs = true;
				break;
			}
	}
	
	/**
	 * Returns the first backup whose packageName equals the app's ignoring case, or null.
	 */
	public static FileSize GetAppBackuped(Fileinfos fi)
	{
		FileSize backupedApp=null;
			for(int i=0;i<listBackupedApps.size();i++ ) {
				backupedApp = listBackupedApps.get(i);
				if( (backupedApp.packageName).compareToIgnoreCase(fi.packageName)  ==0)
					break;
				else
					backupedApp = null;
			}
	return backupedApp;
	}

	
	/**
	 * Matches the app's APK full path against sourceDir, falling back to publicSourceDir; a
	 * package with neither is logged and compared as "".
	 */
	public static PackageInfo packscontains(List<PackageInfo> packs, FileSize app) {
		PackageInfo retval = null;
		String ApkFullFileName = app.ApkFile().fullFileName();
		for (PackageInfo packageInfo : packs) {
			String SourceDir = "";
			if(packageInfo.applicationInfo.sourceDir!=null)
					SourceDir = packageInfo.applicationInfo.sourceDir;
			else	if(packageInfo.applicationInfo.publicSourceDir!=null)
					SourceDir = packageInfo.applicationInfo.publicSourceDir;
					else 
						myLogger.LogInfo( packageInfo.packageName + " sourcedir is null");
			
	  // The first package whose source path equals the APK path ignoring case wins.
	  if(SourceDir.equalsIgnoreCase(ApkFullFileName)) {
		  retval=packageInfo;
				break;
			}	
		}

		return retval;
	}

	
}
