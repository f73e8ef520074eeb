/*
 * Wraps a file or folder path and caches its size in MB, its folder flag, its resolved real path
 * and an APK found inside it. When su._rootAccess equals su.r00t.OK and a `root` instance is
 * present, these values come from {busybox} commands passed to that instance (realpath, test -d,
 * ls -l, du, find). Otherwise realPath returns the path itself, and isFolder and the path
 * constructor use java.io.File. The static helpers join several ls or du commands with ";" into
 * one command string and parse the output lines into new FileSize objects with preset sizes, so
 * sizeMB needs no further lookup for them. Changing the path clears only the cached real path;
 * RefreshSize clears only the size flag.
 */
package com.Elvazo.Inteks.org;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSize 
{
	/**
	 * Bytes per MB, 1048576, so a 3145728-byte file gives 3.0.
	 */
	double toMB = 1024*1024D;
	boolean _isfolderchecked;
	boolean _isfolder;
	boolean _apkfilechecked;
	FileSize _apkFile; 
	boolean _sizeChecked;
	private double _sizeMB;
	String _realPath = null;
	String _fullFileName;
	public String packageName;
	root r;

	public FileSize () {}
	public FileSize(File thisFile,root shell) {
		_fullFileName = thisFile.getAbsolutePath();
		this.r = shell;
		sizeMB(thisFile.length()/toMB);
	}
	
	/**
	 * Used for folders: the folder flags are preset, and sizeMB() runs the folder size lookup at
	 * once.
	 */
	public FileSize(String path, String realPath, boolean b,root shell) 
	{
		_fullFileName = path;
		_realPath = realPath;
		_isfolder = true;
		_isfolderchecked = true;
		this.r = shell;
		sizeMB();
	}

	public FileSize(String path, double sizeMb, root shell)
	{
		_fullFileName = path;
		this.sizeMB( sizeMb);
		this.r = shell;
	}

	public FileSize(String path, double sizeMb, String packageName,root shell)
	{
		_fullFileName = path;
		this.packageName=packageName;
		this.sizeMB( sizeMb);
		this.r = shell;
	}
	
	public FileSize(String path, String realPath, double sizeMb,root shell)
	{
		_fullFileName = path;
		_realPath = realPath;
		this.sizeMB( sizeMb);
		this.r = shell;
	}
	
	/**
	 * A null path leaves every field unset, including r. When su._rootAccess is not OK, the size
	 * comes from File.length; otherwise GetFileSizeMB gets the resolved real path.
	 */
	public FileSize(String fullPath,root shell) {
		if(fullPath!= null){
			this.r = shell;
			_fullFileName  = fullPath;
			String realP = this.realPath();
			if (su._rootAccess != su.r00t.OK) {
				File file = new File(fullPath);
				if (file!=null) {
					long len = file.length();
					this.sizeMB(len/(toMB));
				}
			}
			else
				this.sizeMB(shell.GetFileSizeMB(realP));
			
		}
	}
	
	/**
	 * The child path is "<this path>/<name>", built with the path constructor, so its size is read
	 * straight away.
	 */
	public FileSize combine(String DirNameToAdd) {
		return new FileSize(this._fullFileName + "/" + DirNameToAdd,r);
	}
	
	public String Display() {
		if(this.isSymLink())
			return fullFileName() + "\n->" + realPath();
		else
			return fullFileName();
	}



	/**
	 * pos > 0 keeps a leading dot, so ".profile" stays whole while "app.apk" gives "app".
	 */
	public String FilenameOnlyWithoutExt() {
		String fno = FilenameOnly();
		int pos = fno.lastIndexOf(".");
		if (pos >0) {
			fno = fno.substring(0, pos);
		}
		return fno;
	}

	/**
	 * Returns the text after the last slash, or the input unchanged if it has no slash; a null
	 * input is logged and returned as null.
	 */
	public static String FilenameOnly(String fullfilename) {
		try {
			int pos = fullfilename.lastIndexOf("/");
			if(pos>=0)
				fullfilename = fullfilename.substring(pos+1);
		} catch (Exception exp) {
			myLogger.LogErr("filenameonly",exp);
		}
		return fullfilename;
	}

	/**
	 * "/a/b/c.txt" gives "/a/b"; "/x" gives "".
	 */
	public static String Folder(String fullfilename) {
		try {
			int pos = fullfilename.lastIndexOf("/");
			if(pos>=0)
				fullfilename = fullfilename.substring(0,pos);
		} catch (Exception exp) {
			myLogger.LogErr("Folder",exp);
		}
		return fullfilename;
	}

	public String Folder()
	{
		return Folder(this._fullFileName);
	}

	public String RealFolder()
	{
		return Folder(this.realPath());
	}

	public String FilenameOnly()
	{
		try {
			int pos = this._fullFileName.lastIndexOf("/");
			if(pos>=0)
				return this._fullFileName.substring(pos+1);
		} catch (Exception exp) {
			myLogger.LogErr("filenameonly",exp);
		}
		return this._fullFileName;
	}

	public FileSize RefreshSize() 
	{
		_sizeChecked = false;
		return this;
	}

	public boolean isFolder()
	{
		// Without root OK the File check runs on every call; with root OK the test result is
		// stored in _isfolder after the first call.
		if(su._rootAccess != su.r00t.OK) {
			File thisFile = new File( this._fullFileName );
			return thisFile.isDirectory();
		}
		else if (!_isfolderchecked)
		{
			_isfolder = r.shexec("{busybox} [ -d "+shellQuote(this._fullFileName)+" ] && echo 'yes' || echo 'no'").Result.equals("yes");
			_isfolderchecked = true;
		}
		return _isfolder;
	}
	
	/**
	 * The result is cached after the first non-empty lookup. A path ending in "apk" is its own
	 * APK; otherwise the first *.apk listed in the folder is used, or this object when none is
	 * listed.
	 */
	public FileSize ApkFile() 
	{
		if(_apkfilechecked)
			return _apkFile;
		if (this._fullFileName == null || this._fullFileName.length() == 0)
			return null;
		if(this._fullFileName.endsWith("apk")) {
			_apkFile = this;
			_apkfilechecked = true;
			return _apkFile;
		}
		List<FileSize> apks = getFileList("*.apk");
		if(apks.isEmpty()) {
			_apkFile = this;
			_apkfilechecked = true;
			return _apkFile;
		}
		_apkFile = apks.get(0);
		_apkfilechecked = true;
		return _apkFile;
	}
	
	/**
	 * realPath differs from the path only when a resolved value was stored, which needs r and root
	 * OK.
	 */
	public boolean isSymLink() 
	{
		return ( this._fullFileName != null && this._fullFileName.length() != 0
				&& !this.realPath().equals(this._fullFileName ));
	}

	public boolean Exists() {
		if (this._fullFileName == null || this._fullFileName.length() == 0)
			return false;
		return r.FileExists(_fullFileName) ;	
	}

	public String realPath() 
	{
		if(r == null || su._rootAccess != su.r00t.OK) 
		{
			return this._fullFileName;
		}
		// realpath runs once per path; an empty result falls back to the path itself, and both
		// path setters reset _realPath so it is resolved again.
		if(_realPath == null) 
		{
			String cmd = ("{busybox} realpath "+shellQuote(this._fullFileName));
			suRes res = r.sexec(cmd);
			_realPath = res.Result;
			if(_realPath.length()<1)
				_realPath = _fullFileName;
		}
		return _realPath;
	}
	
	public void fullFileNameAdd(String v) {
		_realPath = null;
		this._fullFileName += v;
	}
	public void fullFileName(String file) 
	{
		_realPath = null;
		this._fullFileName = file;
	}
	
	public String fullFileName() {
		return this._fullFileName;
	}
	
	/**
	 * When no size was preset, folders use GetFolderSizeKB / 1024 and files GetFileSizeMB, and
	 * either result is cached through sizeMB(double).
	 */
	public double sizeMB()
	{
		if (!_sizeChecked) 
		{
			if (isFolder()) 
			{
				this.sizeMB(r.GetFolderSizeKB(_fullFileName)/1024f);
			} 
			else
				this.sizeMB(r.GetFileSizeMB(_fullFileName));
		}
		return _sizeMB;
	}

	public void sizeMB(double size) 
	{
		_sizeMB = size;
		_sizeChecked = true;
	}


	/**
	 * Paths a and b give "{busybox} du -H a;{busybox} du -H b"; each path is inserted as given.
	 */
	public static String addSearchPathFolderList(root shell, String findings,String path) {
		String cmd= "{busybox} du -H ";
		if(findings.length()==0)
			findings = cmd+path;
		else
			findings += ";" + cmd + path;
		return findings;
	}
	
	public static List<FileSize> GetFolderListWithSize(root shell, List<String> pathes)
	{
		String findings = "";
		for(String path : pathes) {
			findings = addSearchPathFolderList(shell, findings, path);
		}
		return GetFolderListWithSizeE(shell, findings);
	}

	public static List<FileSize> GetFolderListWithSize(root shell, String path)
	{
		String findings = "";
		findings = addSearchPathFolderList(shell, findings, path);
		return GetFolderListWithSizeE(shell, findings);
	}

	/**
	 * Each line is split on whitespace, field 0 taken as KB and field 1 as the path, e.g. "2048
	 * /data/x" gives 2.0 MB; lines with fewer than two fields are skipped, and a non-numeric size
	 * is logged and left at 0.
	 */
	public static List<FileSize> GetFolderListWithSizeE(root shell, String findings) 
	{
		List<FileSize> filesizes = new ArrayList<FileSize>();
		suRes Result = shell.sexec(findings);
		
		if(Result.Result.length()>0)
		{
			String[] FileList = Result.Result.split("\\n+");
			for( String filei : FileList) 
			{
				double mb = 0;
				String[] size = filei.split("\\s+|\\t+");
				if(size.length>1) 
				{
					try {
						mb = Integer.parseInt(size[0])/1024D;						
					} catch (Exception e) {
						myLogger.LogErr("cant get filesize",e);					
					}
					String file=size[1];
					FileSize fs = new FileSize(file,mb,shell);
					filesizes.add(fs);
				}
			}
		}
		return filesizes;
	}
	
    /**
     * Only parentheses are escaped, e.g. "a(1)" becomes "a\(1\)"; commands are joined with ";" as
     * for du.
     */
    public static String addSearchPathFileList(root shell, String findings,String path) {
		String cmd= "{busybox} ls -l -d --color=never ";
		if (path.contains("("))
			path = path.replace("(", "\\(");
		if (path.contains(")"))
			path = path.replace(")", "\\)");
		if(findings.length()==0)
			findings = cmd+path;
		else
			findings += ";" + cmd + path;
		return findings;
	}
	
	public static List<FileSize> getFileList(root shell, List<String> pathes)
	{
		String findings = "";
		for(String path : pathes) {
			findings = addSearchPathFileList(shell, findings, path);
		}
		return getFileListE(shell, findings);
	}

	public static List<FileSize> getFileList(root shell, String path)
	{
		String findings = "";
		findings = addSearchPathFileList(shell, findings, path);
		return getFileListE(shell, findings);
	}
	
	public List<FileSize> getFileList()
	{
		return getFileList("*");
	}

	/**
	 * The folder is single-quoted and the filter appended outside the quotes, so the shell still
	 * expands globs such as *.apk; an empty filter becomes *.
	 */
	public List<FileSize> getFileList(String filter)
	{
		String findings = "";
		if (filter.length()==0)
			filter="*";
		findings = "{busybox} ls -l -d --color=never " + shellQuote(this.fullFileName()) + "/" + filter;
		return getFileListE(r, findings);
	}

	
	public FileSize getFile(String filter) 
	{
		FileSize thisDir = this;
		String cmd = "{busybox} find "+shellQuote(thisDir.fullFileName())+" -iname "+filter;
		suRes result = r.sexec(cmd);
		// The whole find output becomes the returned object's path.
		return new FileSize(result.Result,r);
	}

	/**
	 * Each ' becomes '\'' (close the quote, escaped quote, reopen), so it's becomes 'it'\''s'.
	 */
	public static String shellQuote(String s)
	{
		if (s == null)
			s = "";
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Only lines that split into more than eight fields on whitespace and commas are used; others
	 * are logged as info. The path starts at the first "/" in the line. A "->" marks a symlink,
	 * whose target size comes from GetFileSizeMB. Lines starting with "d" become folders, and
	 * other files read field 4 as bytes, e.g. 1048576 gives 1.0.
	 */
	public static List<FileSize> getFileListE(root shell, String findings) 
	{
		List<FileSize> filesizes = new ArrayList<FileSize>();
		suRes Result = shell.sexec(findings);

		if(Result.Result.length()>0)
		{
			String[] FileList = Result.Result.split("\\n+");
			for( String filei : FileList) 
			{
				double mb = 0;
				String[] size = filei.split("\\s+|\\t+|,+");
				if(size.length>8) 
				{
					FileSize fs;
					String file = "";
					String realpath = "";
					boolean isFolder=false;
					int pos = filei.indexOf("/");
					if(pos > -1) 
					{
						String[] fileparts = filei.substring(pos).split("->");
						if(fileparts.length>1) {
							file = fileparts[0].trim();
							realpath = fileparts[1].trim();
							mb = shell.GetFileSizeMB(realpath);
						}
						else 
						{
							realpath = fileparts[0].trim();
							file=realpath;
							if (filei.startsWith("d"))
							{
								mb = 0D; 
								isFolder=true;
							}
							else {
								try {
									mb = Integer.parseInt(size[4])/(1024D*1024D);						
								} catch (Exception e) {
									myLogger.LogErr("cant get filesize",e);					
								}
							}
						}
					}
					else
						myLogger.LogErr("getFileList:keinSlashDrin?;file="+filei);
					
					// For symlinks, file holds the link and realpath its target; for other entries
					// both hold the same path.
					if (isFolder)
						fs = new FileSize(file,realpath,true,shell);
					else
						fs = new FileSize(file,realpath,mb,shell);
					filesizes.add(fs);
				}
				else
					myLogger.LogInfo("folder???:->"+filei);
					
			}
		}
		return filesizes;
	}
	
}
