/*
 * Holds what the lists know about one app, service or cleanup entry: its apk locations, odex and
 * dalvik files, backups, process and wake-lock data, and UI flags such as checked. Most derived
 * values come from the path fields. A location counts only when its FileSize is non-null with a
 * non-empty full name, and ApkFile prefers data over system over sdcard. FullTextSearch builds its
 * lower-case text once and caches it, so later changes to label or paths do not show in searches.
 */
package com.TorveZo.Inteks.org;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Fileinfos 
{	
	public Fileinfos parent;
	public String label;
	public String packageName;
	public boolean checked;
	public boolean visible;
	public boolean details;
	public FileSize SystemPath;	
	public FileSize DataPath;	
	public FileSize SdcardPath;	
	public Drawable Icon;
	public boolean IsProgress;
	public String ProgressMsg;
	public String ProgressTitle;
	public int ProgressMax;
	public int ProgressValue;
	public boolean isDisabled;
	/**
	 * Process ids of the running app; a non-empty list makes isRunning true.
	 */
	List<Integer> PIDs=new ArrayList<Integer>();
	public String versionName;
	public apkdescriptions.apkDatabase ApkInfo;
	public FileSize BackupPath;
	public boolean hasApkBackup;
	public boolean hasDataBackup;
	String noapk="";
	public int UID;
	public float CpuUsage;
	public double CpuMAh;
	public double MemoryMB;
	public boolean ignoreThis;
	public boolean ignoreRunThis;
	public ArrayList<FileSize> CleanupFileList;
	public int cleanuptask;
	public FileSize OdexFile;
	public FileSize DalvikFile;
	public String ServiceName;
	public boolean isHibernated;	
	public boolean hasLibs;
	public String nativeLibsDir;
	public dumpsysParser.WakeLockList wakelocks;
	public boolean allwaysCheckThis;
	public boolean allwaysDeleteThisSystemApk;
	public boolean moved;
	public int sortvalue;
	public String autoStartsDescription;
	String _FulltextSearch=null;
	public String GetItemIdString(){
		// Cleanup rows prefix their task number, so a package's cleanup row and app row get
		// different ids; e.g. task 3 of com.x gives "3com.x".
		return this.cleanuptask>0 ? this.cleanuptask+this.packageName : this.packageName;
	}
	public int hasAuto;

	/**
	 * Null package info leaves every field unchanged; a disabled application sets isDisabled, but
	 * an enabled one never clears it.
	 */
	public void CheckPackageInfo(PackageInfo pi){
		if( pi!=null){
			packageName = pi.packageName;
			if(!pi.applicationInfo.enabled){ isDisabled=true; }
			versionName = pi.versionName;
			UID = pi.applicationInfo.uid;
		}
	}
	public Fileinfos( PackageInfo pi ){
		CheckPackageInfo(pi);
	}
	public Fileinfos( String label, PackageInfo pi, FileSize isDataPath, FileSize SystemPath){
		CheckPackageInfo(pi);
		this.label = label;		
		this.DataPath = isDataPath; 														// Datenpfad der APK in /data/  .apk
		this.SystemPath = SystemPath;
		checked = false;
		moved=false;
	}
	public Fileinfos(  String CleanupName, String PackageName, FileSize CleanupInfo, int cleanuptype ){
		this.packageName =	PackageName;
		this.label =				CleanupName;
		this.cleanuptask=		cleanuptype;		
		// A cleanup row starts with exactly one file; CleanUpMB sums the whole list.
		CleanupFileList=new ArrayList<FileSize>();
		CleanupFileList.add(CleanupInfo);
	}	
	public Fileinfos( ){
	}
	public boolean IsBackuped () { return checkpathvalid(BackupPath	); }
	public boolean IsInData   () { return checkpathvalid(DataPath   ); }	
	public boolean IsOnSdcard () { return checkpathvalid(SdcardPath	); }
	public boolean IsInSystem () { return checkpathvalid(SystemPath	); }	
	boolean checkpathvalid(FileSize P) { return	(P==null || P.fullFileName().length()==0) ? false : true; }	
	public boolean IsInSystemAndData(){ return IsInSystem() && IsInData(); }
	/**
	 * Returns the data apk size, or the dalvik file size when that is larger, but 0 for any app on
	 * the sdcard, which also drops the data size.
	 */
	public double bigestFileInData(){
		double result = 0;
		if( IsInData     () )	result = DataPath		  .sizeMB();
		if( IsOnSdcard   () )	result = 0;
		else	
		if( DalvikFile != null ) if(DalvikFile.sizeMB()>result)	result = DalvikFile	  .sizeMB();
		return result;
	}
	/**
	 * Sums every present location; a cleanup row adds its cleanup files as well as any paths it
	 * holds.
	 */
	public double SizeMB(){
		double result = 0;
		if(this.cleanuptask>0 )	result += CleanUpMB();
		if( IsInSystem  () )	result += SystemPath	.sizeMB();
		if( IsInData    () )	result += DataPath	.sizeMB();
		if( OdexFile !=null	)		result += OdexFile	.sizeMB();
		if( DalvikFile !=null	)	result += DalvikFile	.sizeMB();	
		if( IsOnSdcard	()		)	result += SdcardPath	.sizeMB();		
		return result; 
	}	
	public double BackupSizeMB(){
		double result = 0;
		if( BackupPath != null )	result += BackupPath	.sizeMB();
		return result; 
	}
	public boolean IsOdex(){ 	return checkpathvalid(OdexFile); }	
	public boolean IsDalvik(){ return checkpathvalid(DalvikFile); }
	public String ApkNameOrgDalvik() {
		String tmp = ApkNameOrg();		
		// For sdcard apps the name keeps a folder part, whose slashes become @ here.
		if(IsOnSdcard()) tmp=tmp.replace('/', '@');
		return tmp;
	}
	public String ApkNameOrgInfo() {
		String tmp = ApkNameOrg();		
		if(IsOnSdcard()) tmp=tmp.replace("/pkg.apk", ".apk");
		return tmp;
	}
	/**
	 * Picks the name by priority: package name for cleanup rows, then data, system, sdcard. For
	 * sdcard the last folder stays with the file, e.g. /mnt/asec/x-1/pkg.apk gives x-1/pkg.apk. A
	 * trailing underscore, the mark isRenamed checks, is cut.
	 */
	private String ApkNameOrg() {
		String tmp="";
		if(cleanuptask>0)  	tmp = this.packageName;
		else if( IsInData() ) 				 tmp = DataPath		.FilenameOnly();
		else if( IsInSystem() ) 			 tmp = SystemPath		.FilenameOnly();
		else if( IsOnSdcard() ){
			tmp=SdcardPath.fullFileName().replace("/pkg", "@pkg");
			int pos = tmp.lastIndexOf("/");
			if (pos>=0) tmp = tmp.substring(pos+1);
			tmp=tmp.replace("@pkg", "/pkg");
		}
		if(tmp.endsWith("_")) {
			tmp=tmp.substring(0, tmp.length()-1);
		}
		return tmp; 
	}
	public String SystemApkName (){ 
		return (SystemPath == null) ? "" : SystemPath.FilenameOnly();
	}
	/**
	 * Paths under /data/app go to DataPath and every other path to SystemPath; a null full name
	 * changes nothing.
	 */
	public void SetDataSystemPath( FileSize fs){
		String fullName = fs.fullFileName();
		if(fullName!=null)
			if(fullName.startsWith("/data/app"))
				DataPath  = fs;
			else
				SystemPath= fs;
	}
	public boolean isFrozenOrDisabled(){
		// Services never count as frozen; an app does when its apk name ends in an underscore or
		// it is disabled.
		if( !isService() && ( isRenamed() || this.isDisabled ) )
			return true;
		else
			return false;
	}
	public boolean isRenamed() {
		return (ApkFile()==null ? false : ApkFile().fullFileName().endsWith("_"));
	}	
	public boolean isRunning(){
		return (PIDs != null && PIDs.size()>0);
	}
	public double CleanUpMB (){
		double mb=0;
		if( CleanupFileList != null && CleanupFileList.size()>0 )
			for( FileSize dex:CleanupFileList ){
				mb += dex.sizeMB();
			}
		return mb;
	}
	public FileSize ApkFile (){
		FileSize size = IsInData() ? DataPath 
				: IsInSystem() ? SystemPath 
						: IsOnSdcard() ? SdcardPath : null;
						if(size==null){			
							noapk = "true";
						}
						return size;
	}
	public String ApkDecr(){
		return this.ApkInfo!=null && this.ApkInfo.decr !=null ? this.ApkInfo.decr : "";
	}
	public boolean isNotInstalled(){
		return ApkFile()==null;
	}
	public boolean IsDisabledButRunning(){
		return isDisabled && this.isRunning();
	}
	public boolean isService(){
		return ServiceName!=null && ServiceName.length()!=0;
	}
	public String FullTextSearch() {
		if(this._FulltextSearch==null){
			this._FulltextSearch = label+" "+packageName+" "+ApkDecr()+" "+autoStartsDescription;
			// A symlinked apk adds both the link target and the link path, so a search on either
			// finds the entry.
			if( ApkFile()!=null ){				
				if( ApkFile().isSymLink())
				this._FulltextSearch+=" "+ApkFile().realPath();
				this._FulltextSearch+=" "+ApkFile().fullFileName();
			}
			this._FulltextSearch = this._FulltextSearch.toLowerCase();
		}
		return this._FulltextSearch;
	}
	public boolean IsSuHiden(root r){
		// Runs the command through root, splits its output on whitespace and checks whether this
		// UID appears as a whole token.
		suRes res = r.sexec("/su/suhide/list");		
		return Arrays.asList(res.Result.split("\\s+")).contains(""+this.UID);
	}
	public long WakeLockInMs(){
		// 0 when no wake-lock data was parsed for this entry.
		return wakelocks==null?0:wakelocks.DauerInMsAll;
	}
}
