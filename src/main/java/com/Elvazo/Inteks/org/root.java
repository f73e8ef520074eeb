/*
 * Reads and tunes Android kernel and system settings through a root shell: CPU frequency and
 * governor, I/O scheduler, read-ahead, low-memory values, swap and zram, mounts and storage paths.
 * It also builds a plain-text system report. Nearly every operation is a command string sent to
 * sexec, which replaces the {busybox} placeholder with a path from bin. On first use, bin extracts
 * the bundled raw resource through ExtractFile. File reads go through Cat, which tries plain Java
 * I/O first and only then falls back to root. The two shells and several caches (binary paths,
 * frequency arrays, storage paths, total memory) are static and shared by every instance, while
 * block devices, schedulers, modules and the voltage table are cached per instance and are only
 * refreshed where a method explicitly resets them.
 */
package com.Elvazo.Inteks.org;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

public class root {

	/**
	 * Maps a raw resource name to the path bin resolved for it. Each name is resolved once and
	 * shared by all instances, so a fallback path chosen after a failed extraction stays in place
	 * for the rest of the process.
	 */
	static final Hashtable<String,String> bins = new Hashtable<String, String>();
	/**
	 * Mount point that extSdCardPath found in /proc/mounts. An empty value means nothing matched
	 * yet, so the scan runs again on every call until one matches.
	 */
	static String _extSdCardPath="";
	/**
	 * Last percentage computed by GetBattLevel; it stays 0 until that method is first called.
	 */
	public static int battlevel=0;
	public static ArrayList<String> _govs;
	/**
	 * Total RAM in kB. -1 means /proc/meminfo has not been read yet; 0 means it was read but no
	 * MemTotal line was found.
	 */
	static int iTotalMemKB=-1;
	/**
	 * Cached internal storage path. Empty means not probed yet, and once set it is never
	 * re-probed.
	 */
	static String _intSdpath="";
	/**
	 * Cached external storage path, with the same empty-means-unprobed rule as the internal one.
	 */
	static String _extSdpath="";
	ArrayList<String> _blockdevs;
	ArrayList<String> _ioschedulers;
	/**
	 * Ascending CPU frequency list, built lazily by GetAviableFreqI and reset by ClearFreqArray.
	 */
	static int[] AviableFreqArrayI;
	/**
	 * Frequencies parsed from UV_mV_table in file order. They are rebuilt only when
	 * GetAviableVoltageFreqI is called with forceRefresh.
	 */
	static int[] AviableVolagteFreqArrayI;
	static String busyFull="";
	/**
	 * Set only when parsing fails in GetAviableFreqSorted_int, where it keeps the raw strings.
	 * ClearFreqArray resets it.
	 */
	String[] AviableFreqArray;
	Context _con;
	/**
	 * Target directory under /system for extracted binaries. myGetFilesDirS blanks it if the
	 * directory cannot be created, and ExtractFile then falls back to the app's files directory.
	 */
	String FilesDirS = "/system/bin/inteks";
	/**
	 * Set after the first myGetFilesDirS call, so its mkdir and chmod run only once per instance.
	 */
	boolean FilesDirSChecked;
	/**
	 * Root shell shared by every instance. Every use synchronizes on this object, so commands from
	 * different threads never interleave on it.
	 */
	private volatile static su suShell;
	/**
	 * Unprivileged sh shell, locked the same way as the root shell.
	 */
	private volatile static su shShell;
	/**
	 * When true, Cat reads files directly and only uses root commands as a fallback; when false,
	 * Cat goes straight to root cat.
	 */
	boolean useFileButCat=true;
	/**
	 * The sentinel "leer" marks the module path as unresolved. GetModulePath replaces it with a
	 * directory or with an empty string.
	 */
	String _ModulePath="leer";
	private String[] _modules;
	/**
	 * The first instance creates both static shells; every later instance reuses them.
	 */
	public root(Context con){
		_con=con;
		if (suShell==null) suShell=new su("su");
		if (shShell==null) shShell=new su("sh");
	}
	/**
	 * Joins the commands with ';' into one line so they run as a single submission; for example
	 * ["a","b"] becomes "a;b". The placeholder is replaced after joining, so it is substituted in
	 * every command.
	 */
	public suRes sexec(List<String> cmds) {
		String allCmds="";
		for (String cmd : cmds) {
			if (allCmds.length() > 0)
			{
				allCmds+=";";
			}
			allCmds+=cmd;
		}
		// Resolving busybox can itself run root commands through ExtractFile, so it is done before
		// this call enters the shell lock.
		if (allCmds.contains("{busybox}"))
			allCmds = allCmds.replace("{busybox}", bin("busybox"));
		synchronized (suShell) {
			return suShell.exec(allCmds);
		}
	}
	/**
	 * Performs the same {busybox} substitution, but runs the command on the unprivileged shell
	 * instead of the root shell.
	 */
	public suRes shexec(String cmd) {
		if (cmd.contains("{busybox}"))
			cmd = cmd.replace("{busybox}", bin("busybox"));
		synchronized (shShell) {
			return shShell.exec(cmd);
		}
	}
	/**
	 * Returns the r00t state from starting the root shell; GetSysInfoText compares it with
	 * su.r00t.OK to decide whether root is available.
	 */
	public su.r00t StartRootShell() {
		synchronized (suShell) {
			return suShell.StartRootShell();
		}
	}
	/**
	 * Marks the stored root-check result on the shared shell as NotChecked.
	 */
	public void clearRootAccessOK() {
		synchronized (suShell) {
			suShell.setRootCheckResult(su.r00t.NotChecked);
		}
	}
	public boolean rootAccessOK() {
		synchronized (suShell) {
			return suShell.rootAccessOK();
		}
	}
	public suRes sexec(String cmd) {
		if (cmd.contains("{busybox}"))
			cmd = cmd.replace("{busybox}", bin("busybox"));
		synchronized (suShell) {
			return suShell.exec(cmd);
		}
	}

	/**
	 * Passes a sleep in milliseconds and a timeout in seconds through to su.exec.
	 */
	public suRes sexec(String cmd, int sleepMS, long timeoutSec) {
		if (cmd.contains("{busybox}"))
			cmd = cmd.replace("{busybox}", bin("busybox"));
		synchronized (suShell) {
			return suShell.exec(cmd, sleepMS, timeoutSec);
		}
	}
	/**
	 * Writes value v into file f using the shared root shell, under the same lock that command
	 * execution uses.
	 */
	public void sEcho(String v,String f)
	{
		synchronized (suShell) {
			suShell.Echo(v, f);
		}
	}
	/**
	 * Copies raw resource ResId into the app's files directory as name. On KitKat and later it
	 * also copies the file into the /system directory. It returns the path to execute, or "" on
	 * failure. An existing file is reused only if its length matches the resource size; otherwise
	 * it is deleted and rewritten. Finally, chmod 755 is applied to whichever path is returned.
	 */
	private String ExtractFile(String name, int ResId) { 
		String FullpathData = myGetFilesDirD() + "/" + name;
		String FullpathSys;
		// Before KitKat, or when the /system directory could not be created, the data-directory
		// path is also the target, so the system copy step below is skipped.
		if((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
		{
			String systemBinInteks=myGetFilesDirS();
			if(systemBinInteks.length()==0)
				FullpathSys = FullpathData;
			else
				FullpathSys = systemBinInteks + "/" + name;
		} else
			FullpathSys = FullpathData;
		String result = FullpathSys;
		boolean fileexists;
		try {
			File nf = new File(FullpathSys);
			fileexists = nf.exists();
		} catch (Exception ex) { 
			myLogger.LogErr("Extracting binaries/checkFileExists: ", ex); 
			return ""; 
		}

		InputStream ins;
		int resFileSize;
		try { 
			ins = _con.getResources().openRawResource(ResId); 
			// available() is used as the resource's full size, and the size comparison below
			// depends on that value.
			resFileSize = ins.available(); 
		} catch (Exception ex) { 
			myLogger.LogErr("Extracting binaries/openFileResource ", ex); 
			return ""; 
		}

		boolean filewrongsize = false; 
		if (fileexists) { 
			// Check filesize of present file 
			try { 
				// For example, a 1000-byte file on disk compared with a 1200-byte resource is
				// deleted and extracted again.
				long filesize = (new File(FullpathSys)).length(); 
				if (filesize != resFileSize) { 
					(new File(FullpathSys)).delete(); 
					filewrongsize=true; 
				} 
			} catch (Exception ex) { 
				myLogger.LogErr("Delete wrong sized binaries/checkFileExists: ", ex); 
				return ""; 
			} 
		} 


		// The bytes always go to the private files directory first through openFileOutput. The
		// copy into /system needs root, so it happens afterwards with shell commands.
		if (!fileexists || filewrongsize) { 
			FileOutputStream fos = null;
			try { 
				fos = _con.openFileOutput(name, android.content.Context.MODE_PRIVATE); 
				byte buffer[] = new byte[1000]; 
				int bc = 0; 
				do { 
					// read returns -1 at end of stream, which ends the loop; a return of 0 would
					// also end it.
					bc =ins.read(buffer, 0, buffer.length); 
					if (bc > 0) 
						fos.write(buffer, 0, bc); 
				} while (bc > 0); 
				fos.close(); 
			} catch (Exception ex) { 
				myLogger.LogErr("Extracting binaries/writeFileToDisk ", ex); 
				// Closes both streams on a write failure before returning "", because the shared
				// close further down is never reached on this path.
				try { ins.close(); if (fos != null) fos.close(); } catch (IOException e) {}
				return ""; 
			}
			
			// When a separate /system target exists, the file is copied there with cp. If cp
			// reports any error, cat with output redirection is tried instead.
			if(!FullpathData.equals(FullpathSys))
			{
				suRes rs;
				try {
					rs = sexec("cp '"+ FullpathData+ "' '"+ FullpathSys+"'");
					if(rs.Error.length()>0)
						sexec("cat '"+ FullpathData+ "' > '"+ FullpathSys+"'");
				} catch (Exception ex) { 
					myLogger.LogErr("Extracting copy to system ", ex); 
				}
									
				// If the system copy still cannot be found, the data-directory copy is returned,
				// so callers still get a path that exists.
				if(!FileOrDirectoryExists(FullpathSys))
					result = FullpathData;
			}
		} 

		// Closes the resource for every path that did not return early, including the case where
		// an existing file was reused.
		try { 
			ins.close(); 
		} catch (IOException e) {} 

		try { 
			// chmod also runs when an existing file is reused, so permissions are reapplied on
			// each first resolution per process.
			suRes rs=sexec("chmod 755 " + result); 
			if(rs.Error.length()>0)
				myLogger.LogErr(rs.Error);
		} catch (Exception ex) { 
			myLogger.LogErr("Extracting setPermission ", ex); 
		} 
		return result;
	}
	/**
	 * Resolves a bundled binary name to an executable path once and caches it in bins. If
	 * extraction fails, it probes /system/xbin, /system/sbin, /system/bin and /sbin in that order.
	 * If none exists, it falls back to the bare name, so the shell's PATH decides which binary
	 * runs.
	 */
	public String bin(String resname) {
		if (!bins.containsKey(resname)) {
			String thisbin;
			// getIdentifier returns 0 when no raw resource has this name. openRawResource then
			// throws inside ExtractFile, which returns "" and triggers the directory search below.
			int resid = _con.getResources().getIdentifier(resname, "raw", _con.getPackageName());
			thisbin = ExtractFile(resname, resid);
			if(thisbin.length()==0)
			{
				myLogger.LogErr("ExtractFile hat nicht geklappt, suche im system ...");
				if ((new File("/system/xbin/" + resname)).exists()) thisbin = "/system/xbin/" + resname;
				else if ((new File("/system/sbin/" + resname)).exists()) thisbin = "/system/sbin/" + resname;
				else if ((new File("/system/bin/" + resname)).exists()) thisbin = "/system/bin/" + resname;
				else if ((new File("/sbin/" + resname)).exists()) thisbin = "/sbin/" + resname;
				else 
					thisbin=resname;
			}
			bins.put(resname, thisbin);
		}
		return bins.get(resname);
	}
	/**
	 * Returns the absolute path of the app's files directory. If getFilesDir gives null or an
	 * empty path, it builds /data/data/<tag>/files instead.
	 */
	String myGetFilesDirD() {
		File fd = _con.getFilesDir();
		String result;
		if (fd == null) {
			result = "/data/data/" + myLogger.Tag() + "/files";
		} else {
			result = fd.getAbsolutePath();
			if (result.length() == 0) {
				result = "/data/data/" + myLogger.Tag() + "/files";
			}
		}
		return result;
	}
	/**
	 * Creates FilesDirS as root, once per instance; a "File exists" error is expected and not
	 * logged. If the directory still cannot be found afterwards, the field is blanked for good,
	 * and ExtractFile treats that as having no system target.
	 */
	String myGetFilesDirS() {
		if (!FilesDirSChecked) {
			suRes rs = sexec("mkdir "+FilesDirS);
			if(rs.Error.length()>0 && !rs.Error.contains("File exists"))
				myLogger.LogErr(rs.Error);
			rs=sexec("chmod 755 " + FilesDirS);
			if(rs.Error.length()>0)
				myLogger.LogErr(rs.Error);
			if(!FileOrDirectoryExists(FilesDirS))
				FilesDirS="";
			FilesDirSChecked = true;
		}
		return FilesDirS;
	}
	/**
	 * Runs busybox find with -type f and -maxdepth 0 on the path itself, so it prints the path
	 * only when it is a regular file. Any output counts as true, and an empty argument returns
	 * false without running a command.
	 */
	public boolean isFile(String fullpath)
	{
		boolean result=false;
		if(fullpath.length()>=1)
		{
			String ls = sexec("{busybox} find '"+fullpath+"' -type f -maxdepth 0").Result.trim();
			if(ls.length()>0)result=true;
		}
		return result;
	}
	/**
	 * Paths under /data are checked with find through the root shell. Every other path uses
	 * File.exists, and any exception there is logged and counted as missing. An empty path returns
	 * false.
	 */
	public boolean FileOrDirectoryExists(String thisFile) {
		boolean result=false;
		if(thisFile.length()>=1)
		{
			if(thisFile.startsWith("/data"))
			{
				String ls = sexec("{busybox} find '"+thisFile+"' -maxdepth 0").Result.trim();
				if(ls.length()>0)result=true;
			}
			else
				try{result = (new File(thisFile)).exists();}
			catch(Exception e)
			{
				myLogger.LogErr("permission???",e);
			}
		}
		return result;
	}
	public boolean FileExists(String path) {
		return FileOrDirectoryExists(path);
	}
	/**
	 * Maps an API level to a readable label. Levels outside 4..18 fall through to "unknown <n>";
	 * for example, 19 gives "unknown 19".
	 */
	public static String GetOSVersionString(int os) {
		switch (os) {
		case 4: return "DONUT September 2009: Android 1.6";
		case 5: return "ECLAIR November 2009: Android 2.0";
		case 6: return "ECLAIR_0_1\tDecember 2009: Android 2.0.1";
		case 7: return "ECLAIR_MR1 January 2010: Android 2.1";
		case 8: return "FROYO June 2010: Android 2.2";
		case 9: return "GINGERBREAD November 2010: Android 2.3";
		case 10: return "GINGERBREAD_MR1 February 2011: Android 2.3.3";
		case 11: return "HONEYCOMB February 2011: Android 3.0";
		case 12: return "HONEYCOMB_MR1 May 2011: Android 3.1";
		case 13: return "HONEYCOMB_MR2 June 2011: Android 3.2";
		case 14: return "ICE_CREAM_SANDWICH October 2011: Android 4.06";
		case 15: return "ICE_CREAM_SANDWICH_MR1 Android 4.0.3";
		case 16: return "JELLY_BEAN Android 4.1";
		case 17: return "JELLY_BEAN MR1 Android 4.2";
		case 18: return "JELLY_BEAN MR2 Android 4.3";
		default: return "unknown "+os;
		}
	}
	/**
	 * Builds the device description from Build fields alone, without any shell. GetSysInfoText
	 * starts its report from this text.
	 */
	public static String GetSysInfoTextNoRoot() {
		String sysinfotext="";
		sysinfotext += "\nPhone = ";
		sysinfotext += android.os.Build.MODEL + " " + android.os.Build.BRAND + " ("+android.os.Build.MANUFACTURER+"}";
		sysinfotext += "\nType = ";
		sysinfotext += Build.CPU_ABI + " " + android.os.Build.ID;
		sysinfotext += "\nOS = ";
		sysinfotext += root.GetOSVersionString(android.os.Build.VERSION.SDK_INT) + "\n\n";
		return sysinfotext;
	}
	/**
	 * Starts from the non-root text. Only if the root shell starts with state OK does it append:
	 * the busybox first line, cpu0 frequency settings, the governor tunable, the I/O scheduler,
	 * min_free_kbytes, read-ahead values, loaded modules, time_in_state, voltage tables, memory,
	 * low-memory-killer values, mounts and disk usage. Without root, it only prefixes a warning
	 * line.
	 */
	public String GetSysInfoText() {
		String sysinfotext = root.GetSysInfoTextNoRoot();
		su.r00t rootState=suShell.StartRootShell();
		if(rootState!=su.r00t.OK)
		{
			sysinfotext = "*** Cant Get Root Access! ***\n"+sysinfotext;	
			
		}
		else
		{
			// Runs the resolved busybox path with no arguments and keeps only the first output
			// line. Any exception is swallowed so the rest of the report is still built.
			try{sysinfotext+=sexec(bin("busybox")).Result.split("\n")[0]+"\n";}catch(Exception e){}
			
			sysinfotext += "\nscaling_governor = ";
			sysinfotext += Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			sysinfotext += "\nscaling_min_freq = ";
			// getCurrentMinScalingFreq sleeps 500 ms before reading, so building the report always
			// takes at least that long.
			sysinfotext += getCurrentMinScalingFreq();
			sysinfotext += "\nscaling_max_freq = ";
			sysinfotext += Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");

			String gov=GetCurrentGovenor();
			// Only governors accepted by GovSupportExtra get a tunable line. The label comes from
			// GovExtraName and the value is read from GovExtraPath; an empty value is left out.
			if(GovSupportExtra(gov))
			{
				String ExtraPath=GovExtraPath(gov);
				String extraValue=Cat(ExtraPath);
				if(!extraValue.equals(""))
				{
					sysinfotext+="\n"+GovExtraName(gov)+" = ";
					sysinfotext+=extraValue;
				}
			}

			sysinfotext+="\n\nIOSheduler = ";
			sysinfotext+=getCurrentIOSheduler();
			sysinfotext+="\n\nvm.min_free_kbytes = "+VmMemoryFix();
			sysinfotext+="\n\n/sys/devices/virtual/bdi/179:0/read_ahead_kb = ";
			sysinfotext+=Cat("/sys/devices/virtual/bdi/179:0/read_ahead_kb");	
			sysinfotext+="\n/sys/block/mmcblk0/bdi/read_ahead_kb = ";
			sysinfotext+=Cat("/sys/block/mmcblk0/bdi/read_ahead_kb");	
			sysinfotext+="\n/sys/block/mmcblk1/bdi/read_ahead_kb = ";
			sysinfotext+=Cat("/sys/block/mmcblk1/bdi/read_ahead_kb");
			sysinfotext+="\n\nloaded modules = ";
			
			String mods="";
			// Keeps the first space-separated field of every lsmod line, joined with commas. Any
			// header line that lsmod prints contributes its first word as well.
			String lsmodresult=sexec("lsmod").Result;
			if(lsmodresult != null)
			{
				String[]lsmods=lsmodresult.split("\n");
				for(String mod:lsmods)
				{
					String[] thismod = mod.split(" ");
					mods += (mods.equals("") ? "" : ",") + thismod[0];
				}
				sysinfotext += mods;
			}
			
			if((new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state")).exists())
			{
				sysinfotext+="\n\n/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state -->>\n";
				ArrayList<String> TimeInState=new ArrayList<String>();
				// uptimeMillis stops during deep sleep while elapsedRealtime keeps counting, so
				// the difference is the time spent asleep in ms. It is added as a "DeepSleep" row
				// ahead of the real states.
				long upOhneDeep = SystemClock.uptimeMillis();
				long upMitDeep= SystemClock.elapsedRealtime();
				long DeepSleepMs = upMitDeep-upOhneDeep;
				TimeInState.add("DeepSleep "+DeepSleepMs);
				String[] states = Cat("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state").trim().split("\n");
				for(String state : states)
				{
					TimeInState.add(state);
				}
				for(String state : TimeInState)
				{
					// Each row has the form "name value". Values below 1000 or that cannot be
					// parsed are skipped. For example, 3723456 splits into 1 h, leaving 123456;
					// then 2 min, leaving 3456; then 3 s and 456 ms, printed as 01:02:03.456.
					String[]NameVal = state.split(" ");
					int value=0;
					try{value=Integer.parseInt(NameVal[1]);}catch(Exception e){}
					if(value>=1000)
					{
						int stunde = value / (3600*1000);
						value-=stunde*3600*1000;
						String StrStunde = ((stunde<10) ? "0" : "")+stunde;
						int minute = value/ (60*1000);
						value-=minute*60*1000;
						String StrMinute = ((minute<10) ? "0" : "")+minute;
						int sec = value/ (1000);
						value-=sec*1000;
						String StrSec = ((sec<10) ? "0" : "")+sec;
						int ms=value;
						// Prefixes zeros and keeps the last three characters; for example, 7
						// becomes "0007" and then "007".
						String StrMs ="000"+ms;
						StrMs=StrMs.substring(StrMs.length()-3);
						// The name is padded with spaces and cut to 10 characters to form a
						// fixed-width column, so names longer than 10 characters are truncated.
						sysinfotext+=(NameVal[0] + "           ").substring(0,10) + StrStunde  + ":"+ StrMinute  + ":"+ StrSec  + "." + StrMs+"\n";
					}
				}
			}
			
			if((new File("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels")).exists())
			{
				sysinfotext+="\n\n/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels -->>\n  ";
				// Collapses consecutive vdd_levels rows that share the same voltage (the text
				// after ':'). Only the first row of each run is printed, and comparisons ignore
				// case.
				String lastvoltage="";
				String vddlevelstr=Cat("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels");
				String[] vddlevels=vddlevelstr.split("\n");
				for(String vddlevel:vddlevels)
				{
					String voltage=(vddlevel.split(":"))[1].trim();
					if(!voltage.equalsIgnoreCase(lastvoltage))
					{
						sysinfotext+=vddlevel+"\n";
						lastvoltage=voltage;
					}
				}
			}
			if((new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table")).exists())
			{
				sysinfotext+="\n\n/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table -->>\n  ";
				sysinfotext+=Cat("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table");
			}

			sysinfotext+="\n\nmemory:\n";
			sysinfotext+=sexec("{busybox} free").Result;  

			sysinfotext+="\n\nLMK pages:\n";

			// minfree holds comma-separated page counts, one per low-memory-killer level.
			String lmks = Cat("/sys/module/lowmemorykiller/parameters/minfree");
			sysinfotext+=lmks+"\n";

			sysinfotext+="LMK in MB:\n";
			String[] lmksparts = lmks.split(",");

			String lmksMB="";
			for(String lmk:lmksparts)
			{
				int lm=0;
				try{lm=Integer.parseInt(lmk);}catch(Exception e){}
				// Converts pages to MB assuming 4 kB pages; for example, 6144 * 4 / 1024 gives 24.
				// Entries that cannot be parsed show as 0, and every entry, including the last, is
				// followed by a comma.
				lmksMB+= (int)((float)lm * 4 / 1024) +",";
			}
			sysinfotext+=lmksMB +"\n\n";
			sysinfotext+=sexec("{busybox} free").Result;	

			sysinfotext+="\n\nmount:\n";
			// Lines containing /mnt/asec are filtered out of both the mount and df output.
			sysinfotext+=sexec("mount | {busybox} grep -v /mnt/asec").Result;

			sysinfotext+="\n\ndiskusage:\n";
			sysinfotext+=sexec("{busybox} df | {busybox} grep -v /mnt/asec").Result;
		}
		return sysinfotext;
	}
	/**
	 * For each line, any token containing "rate=" contributes its characters from index 5 up to
	 * six before its end, followed by "/". A token starting with "vsel=" contributes everything
	 * after that prefix. Each line ends with ";". For example, "rate=1000000000 vsel=62" gives
	 * "1000/62;".
	 */
	public static String parseMops(String Mops) {
		String result="";
		String busyboxres = Mops;
		String[]lines = busyboxres.split("\n");
		for(String s:lines)
		{
			String[] blocks = s.split(" ");
			for(String block:blocks)
			{
				if(block.contains("rate="))
				{
					result+=block.substring(5,block.length()-6)+"/";
				}
				if(block.startsWith("vsel="))
				{
					result+=block.substring(5);
				}
			}
			result+=";";
		}
		return result;
	}
	/**
	 * Shows a long toast using the stored context. Any exception from creating or showing it is
	 * logged at info level and not rethrown.
	 */
	public void ShowToast(String Text) {
		int duration = Toast.LENGTH_LONG;
		try{
			Toast toast = Toast.makeText(_con, Text, duration);
			toast.show();
		}catch(Exception ex)
		{myLogger.LogInfo("ShowToast:",ex);}
	}
	/**
	 * Voltage table keyed by MHz string. It is loaded once from whichever table file exists and
	 * never reloaded for this instance.
	 */
	Hashtable<String,String> resultV;
	/**
	 * Looks up the voltage for a MHz key such as "1200". With vdd_levels, a row like "1200mhz:
	 * 1250" maps to "1250"; with UV_mV_table, "mV" is also stripped from the value. It returns
	 * null for an unknown key and "0" when neither file exists.
	 */
	public String GetAviableVolt(String Mhz) {
		if((new File("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels")).exists())
		{
			if(resultV==null)
			{
				resultV=new Hashtable<String,String>();
				String[] Volts = Cat("/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels").split("\n");
				for(String s : Volts)
				{
					String[] ValuePair = s.split(":");
					resultV.put(ValuePair[0].replace("mhz","").trim(),ValuePair[1].trim());
				}	
			}
			return resultV.get(Mhz);
		}
		else if((new File("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table")).exists())
		{
			if(resultV==null)
			{
				resultV=new Hashtable<String,String>();
				String[] Volts = Cat("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").split("\n");
				for(String s : Volts)
				{
					String[] ValuePair = s.split(":");
					resultV.put(ValuePair[0].replace("mhz","").trim(),ValuePair[1].trim().replace("mV",""));
				}	
			}
			return resultV.get(Mhz);
		}
		return "0";
	}
	/**
	 * Parses the frequency before ':' on each UV_mV_table line into an int array in file order.
	 * Lines of length 0 or 1, and values that cannot be parsed, leave 0 in their slot. The result
	 * is cached until forceRefresh is true.
	 */
	public int[] GetAviableVoltageFreqI(boolean forceRefresh) {
	
	if(AviableVolagteFreqArrayI==null || forceRefresh)
	{
		// Splitting on "\\n+" merges runs of blank lines, so they do not create extra empty slots.
		String[] lines = Cat("/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table").split("\\n+");
		AviableVolagteFreqArrayI=new int[lines.length];
		for(int i=0;i<lines.length;i++)
		{
			if(lines[i].length()>1)
			{
				String freq = (lines[i].split(":"))[0].replace("mhz","").trim();
				int val=0;
				try{val=Integer.parseInt(freq);}catch(Exception e){myLogger.LogErr("cant pharse VoltageFrequency:"+freq);}
					AviableVolagteFreqArrayI[i]=val;
			}
		}
	}
	return AviableVolagteFreqArrayI;
}
	/**
	 * Builds the frequency list once and caches it; getFreqIndex and getFreqFromIndex index into
	 * this cached array.
	 */
	public int[] GetAviableFreqI() {
		if(AviableFreqArrayI==null)
		{
			AviableFreqArrayI = GetAviableFreqSorted_int();
		}
		return AviableFreqArrayI;
	}
	/**
	 * Converts the raw list to ascending ints. Only the first and last entries are compared to
	 * detect a descending list; for example, [1200000, 800000, 200000] becomes [200000, 800000,
	 * 1200000]. A null source gives an empty array. If any entry fails to parse, the slots not yet
	 * filled stay 0 and the raw strings go to AviableFreqArray.
	 */
	private  int[] GetAviableFreqSorted_int() {
		String[] avas = GetAviableFreqUnsorted();
		int[] AviableFreqArray_int;
		if(avas==null)
			AviableFreqArray_int= new int[0];
		else
		{
			AviableFreqArray_int=new int[avas.length];
			int idx=0;
			try{
				int first=Integer.parseInt(avas[0]);
				// descending list: store it in reverse order
				if(Integer.parseInt(avas[avas.length-1])<first)
				{
					AviableFreqArray_int=new int[avas.length];
					// Fills the array from the end while idx walks forward through the source,
					// which reverses the order.
					for(int i=avas.length-1;i>-1;i--)
					{
						AviableFreqArray_int[i]=Integer.parseInt(avas[idx]);
						idx++;
					}
				}
				else
				{
					for(int i=0;i<avas.length;i++)
					{
						AviableFreqArray_int[i]=Integer.parseInt(avas[i]);
					}
				}
			}catch(Exception e){
				myLogger.LogErr("get scaling_available_frequencies:",e);
				AviableFreqArray=avas;
			}
		}
		return AviableFreqArray_int;
	}
	/**
	 * Reads frequencies from scaling_available_frequencies, split on whitespace. If that file is
	 * missing, it takes the first column of each time_in_state line instead. It returns null when
	 * neither file exists or the content is blank, and a time_in_state line with a single field
	 * leaves a null entry.
	 */
	private String[] GetAviableFreqUnsorted() {
		String[] AviableFreqArray=null;
		String ava;
		if ((new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies")).exists())
		{
			ava = Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
			if (ava.trim().length() > 0) {
				String[] avas = ava.trim().split("\\s+|\\t+");
				AviableFreqArray=avas;
			}
		}
		else if ((new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state")).exists())
		{
			ava = Cat("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
			if (ava.trim().length() > 0) {
				String[] lines = ava.trim().split("\\n+");
				AviableFreqArray = new String[lines.length];
				for(int i=0;i<lines.length;i++)
				{
					String[] avas = lines[i].split("\\s+|\\t+");
					if (avas.length > 1) AviableFreqArray[i] = avas[0];
				}
			}
		}
		return AviableFreqArray;
	}
	/**
	 * Reads a text file. It first tries a plain FileReader; if that fails, it runs chmod 644 as
	 * root (leaving the mode changed) and retries. As a last resort it reads with root cat. Lines
	 * read directly are rejoined with "\n" and passed through su.rTrim, while root cat output is
	 * returned as-is. A cat error is logged and yields "".
	 */
	public String Cat(String filename) {
		String s;
		if (useFileButCat)
		{
			StringBuilder log=new StringBuilder();
			BufferedReader reader ;
			try
			{
				reader = new BufferedReader(new FileReader(new File(filename)));
				String line=null;
				while ((line = reader.readLine()) != null) {
					log.append(line + "\n");
				}
				reader.close();

			}
			catch(Exception ex)
			{
				
				sexec("chmod 644 "+filename);
				try
				{
					reader = new BufferedReader(new FileReader(new File(filename)));
					String line=null;
					while ((line = reader.readLine()) != null) {
						log.append(line + "\n");
					}
					reader.close();
				}
				catch(Exception ex2)
				{
					suRes r = sexec("cat " + filename);
					if (r.Error.length() > 0) {
						myLogger.LogErr( r.Error);
						return "";
					} else return r.Result;
				}
			}
			s=log.toString();
			s=su.rTrim(s);
		}else{
			suRes r = sexec("cat " + filename);
			if (r.Error.length() > 0) {
				myLogger.LogErr( r.Error);
				s= "";
			} else s= r.Result;
		}
		return s;
	}
	/**
	 * In a battery broadcast, a "plugged" extra above 0 means a power source is attached. A
	 * missing extra defaults to -1, which gives false.
	 */
	public static boolean isPlugged(Intent in) {
		return in.getIntExtra("plugged", -1) > 0;
	}
	/**
	 * Computes level * 100 / scale with integer division; for example, level 45 and scale 50 gives
	 * 90. A negative level or a zero or missing scale returns 100. The result is also stored in
	 * the static battlevel.
	 */
	public static int GetBattLevel(Intent in) {
		int rawlevel=in.getIntExtra("level", 0);
		int scale=in.getIntExtra("scale", 0);
		battlevel=100;
		if(rawlevel>=0&&scale>0)
			battlevel=(rawlevel*100)/scale;
		return battlevel;
	}
	/**
	 * Parses output such as "vm.min_free_kbytes = 4096" at the '=' sign. It returns 0 when the
	 * output is empty or the value cannot be parsed.
	 */
	public int VmMemoryFix() {
		int i=0;
		int val=0;
		suRes res = sexec("{busybox} sysctl vm.min_free_kbytes");
		if(res!=null)
		{
			String str=""+res.Result;
			if(!str.equals("")){
				String[]ss=str.trim().split("=");
				try{
					val=Integer.parseInt(ss[1].trim());
				}catch(Exception e){return i;}
				i=val;
			}
		}
		return i;
	}
	/**
	 * Writes the given value with sysctl -w through the root shell.
	 */
	public void VmMemoryFix(int mem) {
		sexec("{busybox} sysctl -w vm.min_free_kbytes="+mem);
	}

	/**
	 * Returns the active scheduler, which is the bracketed name in the first block device's
	 * queue/scheduler file; for example, "noop [cfq] deadline" gives "cfq". It returns "" when no
	 * name is bracketed or no block device is known. It also replaces _ioschedulers with an empty
	 * list, which makes the next getAvailableIOSheduler call reread the file.
	 */
	public String getCurrentIOSheduler()
	{
		String Schedulers="";
		String s;
		_ioschedulers=new ArrayList<String>();
		ArrayList<String>blocks = getBlockDevices();
		if(blocks!=null)
			if(blocks.size()>0)
			{
				// getBlockDevices returns its cached list after the first successful call, so
				// calling it again here returns the same list.
				String firstBlkDev=getBlockDevices().get(0);
				Schedulers=Cat(firstBlkDev+"/queue/scheduler");
			}
		String[]ss=Schedulers.split("\\s+|\\t+");
		for(String sched:ss)
		{
			if(sched.startsWith("["))
			{
				s=sched.replace("[","").replace("]","");
				return s;
			}
		}
		return "";
	}
	/**
	 * Lists every scheduler for the first block device with brackets removed, and caches the list.
	 * A null or empty cache triggers a reload. It returns null if no block device was ever found
	 * and the cache was never created.
	 */
	public ArrayList<String> getAvailableIOSheduler() {
		if (_ioschedulers == null || _ioschedulers.isEmpty()) {
			ArrayList<String> blockdevs = getBlockDevices();
			if (blockdevs != null) {
				if (blockdevs.size() > 0) {
					String firstBlkDev = getBlockDevices().get(0);
					String Schedulers = Cat(firstBlkDev + "/queue/scheduler");
					Schedulers = Schedulers.replace("[", "").replace("]", "");
					_ioschedulers = new ArrayList<String>();
					String[] ss = Schedulers.split("\\s+|\\t+");
					for (String sched : ss) {
						_ioschedulers.add(sched);
					}
					return _ioschedulers;
				}
			}
		}
		return _ioschedulers;
	}
	/**
	 * Lists /sys/block/mmc* and /sys/block/mtd* with busybox ls -d, splits on any whitespace,
	 * drops empty entries and caches the result. It returns null if the command throws before the
	 * list exists. An empty list makes the next call try again.
	 */
	public ArrayList<String> getBlockDevices() {
		if (_blockdevs == null || _blockdevs.isEmpty()) {
			try {
				String blocksStr = sexec("{busybox} ls -d /sys/block/mmc* /sys/block/mtd*").Result;
				String[] blocks = blocksStr.trim().split("\\n+|\\s+|\\t+");
				if (blocks.length > 0) {
					_blockdevs = new ArrayList<String>();
					for (String blkdev : blocks) {
						if (!blkdev.equals(""))
							_blockdevs.add(blkdev);
					}
				} else
					myLogger.LogInfo("no blovkdevs found");
			} catch (Exception e) {
				myLogger.LogErr("get blockdevices:", e);
			}

		}
		return _blockdevs;
	}
	/**
	 * Resolves the module directory once: /system/lib/modules if present, otherwise /lib/modules,
	 * otherwise "". The empty result no longer contains the sentinel, so it is not re-probed.
	 */
	public String GetModulePath() {
		if (_ModulePath.contains("leer")) {

			if ((new File("/system/lib/modules")).exists())
				_ModulePath = "/system/lib/modules";
			else if ((new File("/lib/modules")).exists()) {
				_ModulePath = "/lib/modules";
			} else _ModulePath = "";
		}
		return _ModulePath;
	}
	/**
	 * Lists *.ko file names from the module directory with the directory prefix removed, and
	 * caches them. Empty ls output returns an empty array without caching, so the listing is tried
	 * again on the next call.
	 */
	public String[] GetAllModules() {
		if (_modules == null) {
			try {
				if (GetModulePath().length() > 0) {
					suRes sur = sexec("ls  " + GetModulePath() + "/*.ko");
					if (sur.Result.length() == 0)
						return new String[0];
					_modules = sur.Result.replace(GetModulePath() + "/", "").trim().split("\n");
				} else
					_modules = new String[0];
			} catch (Exception e) {
				myLogger.LogErr("get modules:", e);
				_modules = new String[0];
			}
		}
		return _modules;
	}
	/**
	 * Writes the scheduler name into queue/scheduler of every known block device. Nothing is
	 * written if the device list is null.
	 */
	public void SetIOScheduler(String scheduler) {
		ArrayList<String> blockdevs = getBlockDevices();
		if (blockdevs != null) {
			for (String blkdev : blockdevs) {
				sEcho(scheduler, blkdev + "/queue/scheduler");
			}
		}
	}
	/**
	 * Writes the same read_ahead_kb value to all three block paths; apply=false writes 128 instead
	 * of kbs.
	 */
	public void SdCardSpeedFix(boolean apply,int kbs) {
		String valu;
		if(apply)valu=""+kbs;
		else valu="128";
		sEcho(valu,"/sys/devices/virtual/bdi/179:0/read_ahead_kb");
		sEcho(valu,"/sys/block/mmcblk0/bdi/read_ahead_kb");
		sEcho(valu,"/sys/block/mmcblk1/bdi/read_ahead_kb");
		myLogger.LogInfo("sdcardfix mit:"+valu);
	}
	/**
	 * Reads the current read-ahead from the first of those paths. It returns 0 if the file is
	 * missing or its content cannot be parsed.
	 */
	public int SdCardSpeedFix() {
		String str=Cat("/sys/devices/virtual/bdi/179:0/read_ahead_kb");
		int val=0;
		try{val=Integer.parseInt(str);}catch(Exception e){}
		return val;
	}
	/**
	 * Regroups df tokens into rows, starting a new row at each token that begins with '/'. A row
	 * is stored only when the next '/' token starts, so the first stored entry holds whatever came
	 * before the first '/' token.
	 */
	public String[] SplittDFOutput(String source) {
		ArrayList<String> lines=new ArrayList<String>();
		String Line="";
		String[] blocks = source.split("\\s+|\\t+|\\n");
		for(String block: blocks)
		{
			if(block.startsWith("/"))
			{
				lines.add(Line.trim());
				Line="";
			}
			Line+=" "+block;
		}
		String[]result=new String[lines.size()];
		int i=0;
		for(String line : lines)
		{result[i++]=line;}
		return result;
	}
	/**
	 * Reads MemTotal from /proc/meminfo once; for example, "MemTotal: 1843200 kB" gives 1843200. A
	 * line that cannot be parsed throws NumberFormatException to the caller.
	 */
	public int getTotalDeviceMemoryKB() {
		if(iTotalMemKB<0)
		{
			iTotalMemKB=0;
			String meminfoStr = Cat("/proc/meminfo");
			String[] meminfo = meminfoStr.split("\\n+");
			for(String line: meminfo)
			{
				if(line.toLowerCase().contains("memtotal"))
				{iTotalMemKB=Integer.parseInt(line.split("\\s+|\\t+")[1]);break;}
			}
		}
		return iTotalMemKB;
	}
	/**
	 * Rereads /proc/meminfo on each call and returns the number from the first line containing
	 * "cached" (matched case-insensitively), or -1 if no line matches.
	 */
	public int getUsed4CacheMemoryKB() {
		
		String meminfoStr = Cat("/proc/meminfo");
		String[] meminfo = meminfoStr.split("\\n+");
		for(String line: meminfo)
		{
			if(line.toLowerCase().contains("cached"))
			{return Integer.parseInt(line.split("\\s+|\\t+")[1]);}
		}
		return -1;
	}
	/**
	 * Runs busybox df on one path and returns {available, total} in kB. Slots stay 0 when parsing
	 * fails or the column count is unexpected.
	 */
	public int[] GetDiskFreeKB(String disk) {
		int[]sz=new int[2];
		suRes sRes = sexec("{busybox} df "+disk);
		if(sRes.Error.length()>0)
		{
			myLogger.LogErr(sRes.Error);
		}
		if(sRes.Result.length()==0)
		{
			myLogger.LogErr("df geht nicht ?!");
		}else
		{
			myLogger.LogInfo("GetDiskFreeKB:"+sRes.Result);
			int posoflinebreak = sRes.Result.indexOf('\n');
			// Only the text after the first newline is split, which drops the header. Six columns
			// hold plain kB values. Five columns with an "M" suffix hold megabytes; for example,
			// "512.5M" becomes 524800.
			String[] cols = sRes.Result.substring(posoflinebreak+1).split("\\s+|\\t+|\\n+");
			if(cols.length==6)
			{
				try{
					sz[0]=Integer.parseInt(cols[3]);
					sz[1]=Integer.parseInt(cols[1]);
				}catch(Exception e){myLogger.LogErr("col 4/6 von df ist scheinbar keine zahl?!:"+sRes.Result,e);}
			}
			else if(cols.length==5 && cols[3].toUpperCase().contains("M"))
			{
				try{
					sz[0]=(int) (Float.parseFloat(cols[3].replace("M",""))*1024);
					sz[1]=(int) (Float.parseFloat(cols[1].replace("M",""))*1024);
				}catch(Exception e){myLogger.LogErr("col 4/5 von df ist scheinbar keine zahl?!:"+sRes.Result,e);}
			}
			else
			{	myLogger.LogErr("result von df hat weniger als 5 columns:"+sRes.Result);}
		}
		return sz;
	}
	/**
	 * busybox du -d 0 prints the size in kB followed by the path; the first field is returned, or
	 * 0 if it cannot be parsed.
	 */
	public int GetFolderSizeKB(String Folder) {
		suRes result = sexec("{busybox} du -d 0 '"+Folder+"'");
		String[] csize = result.Result.split("\\s+|\\t+");
		int isize=0;
		try{isize=Integer.parseInt(csize[0]);}catch(Exception e){}
		return isize;
	}
	/**
	 * Replaces every ".apk" in the name with ".odex" and lists it. The trimmed ls output is the
	 * path if the file exists, or "" otherwise.
	 */
	public String GetOdexFile(String fullApkFilename) {
		String odex = fullApkFilename.replace(".apk", ".odex");
		return sexec("ls  " + odex).Result.trim();
	}
	/**
	 * Runs ls with a shell glob and returns one entry per output line. Empty output is logged and
	 * gives an empty array.
	 */
	public String[] GetDirNodes(String pathFilter) {
		String ls = sexec("ls  " + pathFilter).Result.trim();
		if (ls.length() == 0) {
			myLogger.LogInfo("ls  " + pathFilter + " is empty");
		} else {
			try {
				return ls.split("\n");
			} catch (Exception e) {
				myLogger.LogErr("cant splitt " + ls, e);
			}
		}
		return new String[]{};
	}
	public String[] GetAllDataApks() {
		return GetDirNodes("/data/app/*.apk");
	}
	/**
	 * Remounts the root filesystem and common system mounts with noatime and nodiratime; /system,
	 * /data and /cache are also made read-write. Each command is independent, so a missing mount
	 * point only produces an error that nobody reads. /system is tried once more if the first
	 * attempt reports an error.
	 */
	public void RemountStorageNoAtime() {
		sexec("mount -o remount,noatime,nodiratime auto /");
		sexec("mount -o remount,noatime,nodiratime auto /dev");
		sexec("mount -o remount,noatime,nodiratime auto /proc");
		sexec("mount -o remount,noatime,nodiratime auto /sys");
		
		suRes sr = sexec("mount -o rw,remount,noatime,nodiratime auto /system");
		if(sr.Error.length()>0)sexec("mount -o rw,remount,noatime,nodiratime auto /system");
		
		sexec("mount -o rw,remount,noatime,nodiratime auto /data");
		sexec("mount -o remount,noatime,nodiratime auto /data/idd");
		sexec("mount -o rw,remount,noatime,nodiratime auto /cache");
		sexec("mount -o remount,noatime,nodiratime auto /dev/pts");
		sexec("mount -o remount,noatime,nodiratime auto /mnt/obb");
		sexec("mount -o remount,noatime,nodiratime auto /mnt/asec");
		sexec("mount -o remount,noatime,nodiratime auto /mnt/secure/asec");
		sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard/.android_secure");
		
		sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard");
	}
	/**
	 * Applies the same noatime remount to the SD-card related mount points only.
	 */
	public void RemountSdCardNoAtime() {
		myLogger.LogInfo("RemountSdCardNoAtime");
		sexec("mount -o remount,noatime,nodiratime auto /mnt/asec");
		sexec("mount -o remount,noatime,nodiratime auto /mnt/secure/asec");
		sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard/.android_secure");

		sexec("mount -o remount,noatime,nodiratime auto /mnt/sdcard");
	}
	/**
	 * Lists the governors whose single tunable is reported and read by GetSysInfoText and
	 * GetCurrentThreshold. The smartass variants have a label and a path but are not in this list,
	 * so those callers skip them.
	 */
	public static boolean GovSupportExtra(String gov) {
		return gov.compareToIgnoreCase("lulzactive")==0||
		gov.compareToIgnoreCase("lulzactiveq")==0||
		gov.compareToIgnoreCase("ondemand")==0||
		gov.compareToIgnoreCase("pegasusq")==0||
		gov.compareToIgnoreCase("interactive")==0||
		gov.compareToIgnoreCase("savagedzen")==0||
		gov.compareToIgnoreCase("scary")==0;
	}
	/**
	 * Returns the label for the governor's tunable, or "" for any governor without one.
	 */
	public static  String GovExtraName(String gov) {
		return gov.compareToIgnoreCase("ondemand")==0||
		gov.compareToIgnoreCase("scary")==0||
		gov.compareToIgnoreCase("pegasusq")==0?"Threshold":
		gov.compareToIgnoreCase("savagedzen")==0||
		gov.compareToIgnoreCase("smartass")==0||
		gov.compareToIgnoreCase("smartassv2")==0?"MaxCpuLoad":
		gov.compareToIgnoreCase("interactive")==0?"go_hispeed_load":
		gov.compareToIgnoreCase("lulzactive")==0||
		gov.compareToIgnoreCase("lulzactiveq")==0?"inc_cpu_load":
		"";
	}
	/**
	 * Returns the path of the governor's tunable. Where the code checks for existence, it probes
	 * the global cpufreq directory and the cpu0 directory. When nothing matches, it returns
	 * "/dev/null", so a write to the result goes nowhere.
	 */
	public static String GovExtraPath(String gov) {
		if(gov.compareToIgnoreCase("lulzactiveq")==0){
			if((new File("/sys/devices/system/cpu/cpufreq/lulzactiveq/inc_cpu_load")).exists())
				return "/sys/devices/system/cpu/cpufreq/lulzactiveq/inc_cpu_load";
		} else if(gov.compareToIgnoreCase("lulzactive")==0){
			if((new File("/sys/devices/system/cpu/cpufreq/lulzactive/inc_cpu_load")).exists())
				return "/sys/devices/system/cpu/cpufreq/lulzactive/inc_cpu_load";
		}else if(gov.compareToIgnoreCase("pegasusq")==0){
			if((new File("/sys/devices/system/cpu/cpufreq/pegasusq/up_threshold")).exists())
				return "/sys/devices/system/cpu/cpufreq/pegasusq/up_threshold";
		} else if(gov.compareToIgnoreCase("ondemand")==0){
			if((new File("/sys/devices/system/cpu/cpufreq/ondemand/up_threshold")).exists())
				return "/sys/devices/system/cpu/cpufreq/ondemand/up_threshold";
			else return "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold";
		}else if(gov.compareToIgnoreCase("scary")==0){
			return "/sys/devices/system/cpu/cpu0/cpufreq/scary/up_threshold";
		}else if(gov.compareToIgnoreCase("interactive")==0){
			
			return "/sys/devices/system/cpu/cpufreq/interactive/go_hispeed_load";
		} else if(gov.compareToIgnoreCase("savagedzen")==0){
			return "/sys/devices/system/cpu/cpu0/cpufreq/savagedzen/max_cpu_load";
		} else if(gov.compareToIgnoreCase("smartass")==0){
			if((new File("/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load")).exists())
				return "/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load";
			else if((new File("/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load")).exists())
				return "/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load";
			else return "/dev/null";
		}
		else if(gov.compareToIgnoreCase("smartassv2")==0){
			if((new File("/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load")).exists())
				return "/sys/devices/system/cpu/cpufreq/smartass/max_cpu_load";
			else if((new File("/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load")).exists())
				return "/sys/devices/system/cpu/cpu0/cpufreq/smartass/max_cpu_load";
			else return "/dev/null";
		}

		return "/dev/null";
	}
	/**
	 * Writes the governor first, then its tunable if threshold is at least 0, then cpu0's minimum
	 * and maximum frequency. Each target file gets chmod 644 before its echo. GovExtraPath is
	 * evaluated after the governor has been written, so its existence checks run against the newly
	 * selected governor.
	 */
	public void ApplyCurrentProfile(String Govenor,int minCpu,int maxCpu,int threshold) {
		sexec("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		sEcho(Govenor,"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		if(threshold>=0){
			String ExtraPath = GovExtraPath(Govenor);
			sexec("chmod 644 "+ExtraPath);
			sEcho(""+threshold,ExtraPath);
		}
		sexec("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
		sEcho(""+minCpu,"/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
		sexec("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		sEcho(""+maxCpu,"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
	}
	/**
	 * Returns the position of freq in the cached list. It also returns 0 when freq is not found,
	 * which cannot be told apart from the lowest entry.
	 */
	public int getFreqIndex(int freq) {
		int[] AviableFreqI = GetAviableFreqI();
		for (int i = 0; i < AviableFreqI.length; i++) {
			if (AviableFreqI[i] == freq) return i;
		}
		return 0;
	}
	/**
	 * Reverse lookup by index. An index at or beyond the list length returns 0, and a negative
	 * index throws.
	 */
	public int getFreqFromIndex(int freqIndex) {
		return freqIndex>=GetAviableFreqI().length?0:GetAviableFreqI()[freqIndex];
	}
	/**
	 * Returns 0 if the file cannot be read or parsed.
	 */
	public int getCurrentMaxScalingFreq() {
		String str=Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		int val=0;
		try{val=Integer.parseInt(str);}catch(Exception e){}
		return val;
	}
	/**
	 * Blocks the calling thread for 500 ms before reading, and returns 0 if the value cannot be
	 * parsed.
	 */
	public int getCurrentMinScalingFreq() {
		try{Thread.sleep(500);}catch(Exception e){e.printStackTrace();}
		String str=Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
		int val=0;
		try{val=Integer.parseInt(str);}catch(Exception e){}
		return val;
	}

	/**
	 * Splits the governor list on single spaces and caches it in a static list shared by all
	 * instances; it is never rebuilt.
	 */
	public ArrayList<String> getGovenors() {
		if (_govs == null) {
			String[] rgovs = getAvailableGovs();
			_govs = new ArrayList<String>();
			for (String gov : rgovs) {
				_govs.add(gov);
			}
		}
		return _govs;
	}

	/**
	 * Reads the governor's tunable as an int. It returns 0 for unsupported governors or content
	 * that cannot be parsed.
	 */
	public int GetCurrentThreshold(String gov) {
		int val=0;
		if(GovSupportExtra(gov))
		{
			String path=GovExtraPath(gov);
			String s=Cat(path);
			try{val=Integer.parseInt(s);}catch(Exception e){}
		}
		return val;
	}
	public int GetCurrentThreshold() {
		String gov=GetCurrentGovenor();
		return GetCurrentThreshold(gov);
	}
	/**
	 * Splits on single spaces; the text comes from Cat after su.rTrim.
	 */
	public String[] getAvailableGovs() {
		return Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors").split(" ");
	}
	public String GetCurrentGovenor() {
		return Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
	}
	/**
	 * Runs sync first. Without fast, it reboots, optionally into recovery. With fast, it kills
	 * every running service and app process except its own and any whose process name contains
	 * "phone" or "telefon", waits 500 ms, then kills system_server. Each pid gets both
	 * Process.killProcess and a root kill, because killProcess is limited to processes the caller
	 * is allowed to kill.
	 */
	public void restartAndroid(boolean fast, boolean recovery) {
		sexec("sync");
		if(!fast)
		{
			if (recovery) sexec("reboot recovery");
			else sexec("reboot");
		}
		else
		{
			ActivityManager appman = (ActivityManager) _con.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> apps= appman.getRunningAppProcesses();
			// 999 is the maximum number of running services requested.
			List<ActivityManager.RunningServiceInfo> servs = appman.getRunningServices(999);
			for(ActivityManager.RunningServiceInfo ser : servs )
			{
				if(!ser.process.toLowerCase().contains("telefon") && !ser.process.toLowerCase().contains("phone"))
				{
					if(ser.pid!=android.os.Process.myPid())
					{
						android.os.Process.killProcess(ser.pid);
						sexec("kill "+ser.pid);
					}
				}else myLogger.LogInfo("dont kill");
			}
			for(ActivityManager.RunningAppProcessInfo app : apps )
			{
				if(!app.processName.toLowerCase().contains("telefon") && !app.processName.toLowerCase().contains("phone"))
				{
					if(app.pid!=android.os.Process.myPid())
					{
						android.os.Process.killProcess(app.pid);
						sexec("kill "+app.pid);
					}
				}
				else myLogger.LogInfo("dont kill");
			}
			SystemClock.sleep(500);
			sexec("{busybox} killall system_server");
		}
	}
	
	/**
	 * Tries the candidates in order and takes the first that exists and accepts a test directory.
	 * If none works, "/sdcard" is kept, so the cached result is never empty.
	 */
	public String getInternalSdcard() {
		if (_intSdpath.length() == 0) {
			_intSdpath = "/sdcard";
			List<String> possible = new ArrayList<String>();
			possible.add("/storage/sdcard0");
			possible.add("/storage/emulated/legacy");
			possible.add("/sdcard");
			possible.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			for (String path : possible) {
				if (checkSdcardPathExistsAndIsWritable(path)) {
					_intSdpath = path;
					break;
				}
			}
		}
		return _intSdpath;
	}
	public boolean IntSdCardMounted() {
		return getInternalSdcard().length()>0;
	}

	/**
	 * First tries the dedicated external-card paths. If none of them is writable, it tries the
	 * vold mount from /proc/mounts, then emulated and internal paths. If nothing works it keeps
	 * "/sdcard", and the result is cached.
	 */
	public String getExternalSdcard() {
		if (_extSdpath.length() == 0) {
			_extSdpath = "/sdcard";
			List<String> possible = new ArrayList<String>();
			possible.add("/mnt/extSdCard");
			possible.add("/storage/extSdCard");
			possible.add("/mnt/external_sd");
			possible.add("/storage/sdcard1");
			for (String path : possible) {
				if (checkSdcardPathExistsAndIsWritable(path)) {
					_extSdpath = path;
					return _extSdpath;
				}
			}
			possible.clear();
			possible.add(extSdCardPath());
			possible.add("/storage/emulated/0");
			possible.add("/storage/emulated/legacy");
			possible.add("/sdcard");
			possible.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			for (String path : possible) {
				if (checkSdcardPathExistsAndIsWritable(path)) {
					_extSdpath = path;
					return _extSdpath;
				}
			}
		}
		return _extSdpath;
	}
	public boolean ExtSdCardMounted() {
		return getExternalSdcard().length()>0;
	}

	/**
	 * Checks that a path exists, then tries to create a fixed-name subdirectory as root with
	 * busybox. If that directory then exists, it is removed and the path counts as writable. The
	 * mkdir runs as root, so success means root can write there.
	 */
	boolean checkSdcardPathExistsAndIsWritable(String sdPath) {

		String testdir = "g49hrgf6g2e6g26e";
		if (FileOrDirectoryExists(sdPath)) {
			String testDirFullPath = sdPath + "/" + testdir;
			String cmd = "{busybox} mkdir " + testDirFullPath;
			myLogger.LogInfo(cmd);
			sexec(cmd);
			if (FileOrDirectoryExists(testDirFullPath)) {
				cmd = "{busybox} rm -fr " + testDirFullPath;
				myLogger.LogInfo(cmd);
				sexec(cmd);
				return true;
			}
		}
		return false;
	}
	/**
	 * Scans /proc/mounts for vold block devices mounted under /mnt, skipping asec mounts. It takes
	 * the first mount point (the second field) containing "ext", "sd" or "card". On an exception
	 * it prints a stack trace and leaves the value "", so the scan runs again on the next call.
	 */
	private String extSdCardPath() {
		if (_extSdCardPath.length()==0) {
			try {
				File mountFile = new File("/proc/mounts");
				if (mountFile.exists()) {
					Scanner scanner = new Scanner(mountFile);

					while (scanner.hasNext()) {
						String line = scanner.nextLine();
						if (!line.startsWith("/dev/block/vold/")) continue;
						String element = line.split("\\s+|\\t+")[1];
						if (element.startsWith("/mnt") && !element.contains("/asec")) {
							if (element.toLowerCase().contains("ext") ||
									element.toLowerCase().contains("sd") ||
									element.toLowerCase().contains("card")) {
								_extSdCardPath = element;
								myLogger.LogInfo(element);
								break;
							} else myLogger.LogInfo(element);
						} else myLogger.LogInfo(element);
					}
					scanner.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _extSdCardPath;
	}

	/**
	 * If the path is missing, creates it with mkdir -p as root. It returns whether the path exists
	 * afterwards.
	 */
	public boolean CheckCreateDir(String path) {
		if(!FileOrDirectoryExists(path))
		{
			String cmd;
			cmd = "{busybox} mkdir -p " + path;
			myLogger.LogInfo(cmd);
			suRes res = sexec(cmd);
			if(res.Error.length()>0)
				myLogger.LogErr(res.Error);
			if(!FileOrDirectoryExists(path))
			{
				myLogger.LogInfo("path:"+path+" does not exists");
				return false;
			}
		}
		return true;
	}
	/**
	 * Forces GetAviableFreqI to reread frequencies on its next call. The voltage-frequency array
	 * is not cleared.
	 */
	public void ClearFreqArray() {
		AviableFreqArray=null;
		AviableFreqArrayI=null;
	}
	/**
	 * Returns the first character of pm's install-location output as an int; for example,
	 * "2[external]" gives 2. It tries get-install-location and then getInstallLocation. If the
	 * first character is not a digit it returns 0. If both print nothing, or an exception occurs,
	 * it returns -1.
	 */
	public int GetDefaultInstallDestination()
	{
		
		try{
			Check_LD_LIBRARY_PATH();
		String DefIn=sexec("pm get-install-location").Result;
		if(DefIn.length()==0)	
			DefIn=sexec("pm getInstallLocation").Result;
		if(DefIn.length()>0)
		{
			String i=DefIn.substring(0,1);
			try{
				return Integer.parseInt(i);
			} catch (Exception e) {
				myLogger.LogErr("parse InstallLocation:", e);
				return 0;
			}
		}
		}catch(Exception ex){
			myLogger.LogErr("Exeption: ",ex);
			
		}
		return -1;
	}
	/**
	 * Logs the SELinux mode, then prepends the vendor and system library directories to
	 * LD_LIBRARY_PATH in the root shell when they are not already present.
	 */
	public void Check_LD_LIBRARY_PATH()
    {
		try{
			myLogger.LogInfo("SELinux: "+sexec("getenforce").Result);
			suRes LD =  sexec("echo $LD_LIBRARY_PATH");
			if(!LD.Result.contains("/vendor/lib64:/system/lib64:/vendor/lib:/system/lib"))
			{
				sexec("export LD_LIBRARY_PATH=/vendor/lib64:/system/lib64:/vendor/lib:/system/lib:$LD_LIBRARY_PATH");
			}
		}catch(Exception e)
		{myLogger.LogErr("export LD_LIBRARY_PATH",e);}
		
    }
	/**
	 * Runs setInstallLocation only when set-install-location reports an error; the result of that
	 * second command is not used.
	 */
	public void SetDefaultInstallDestination(int i) {
		Check_LD_LIBRARY_PATH();
		String sR=sexec("pm set-install-location "+i).Error;
		if(sR.length()>0)
		{
			String s=sexec("pm setInstallLocation "+i).Error;	
		}
	}
	/**
	 * Looks up android.os.Exec by reflection and starts pm with the argument "set-install-location
	 * <i>". It reads all output from the returned descriptor. If the class or method is missing or
	 * the call fails, it logs the error and returns what it collected, which is "" when nothing
	 * was read.
	 */
	public String pm(int i)
	{
		String output="";
		try {
			Class<?> execClass = Class.forName("android.os.Exec");
			Method createSubprocess = execClass.getMethod("createSubprocess",
					String.class, String.class, String.class, int[].class);

			int[] pid = new int[1];
			FileDescriptor fd = (FileDescriptor) createSubprocess.invoke(null,
					"pm",
					"set-install-location "+i,
					null,
					pid);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(fd)));

			String line;
			while ((line = reader.readLine()) != null)
			{
				output += line + "\n";
			}
			reader.close();
		} catch (Exception e) {
			myLogger.LogErr("unable to exec!", e);
		}
		return output;
	}
	/**
	 * Divides the first field of du output (in kB) by 1024; for example, 262144 gives 256.0. Empty
	 * output or a value that cannot be parsed gives 0.
	 */
	public double GetFileSizeMB(String df) {
		String result = sexec("{busybox} du '"+df+"'").Result;
		double kb=0;
		try{
			if(result.length()==0)
				kb=0;
			else
				kb=(double)Integer.parseInt(result.split("\\s+|\\t+")[0])/1024;
		}catch(Exception e){
			myLogger.LogErr("cant get filesize",e);
			}
		return kb;
    }

	/**
	 * If the loop swap device exists, it is turned off, detached and removed. Then the given swap
	 * file and the cache swap file are both deleted.
	 */
	public void DeleteSwapFile(String swapFileFullPath) {
			if(FileExists("/dev/block/loopSwap"))
			{
			sexec("{busybox} swapoff /dev/block/loopSwap");
			sexec("{busybox} losetup -d /dev/block/loopSwap");
			sexec("{busybox} rm /dev/block/loopSwap");
			}
		sexec("{busybox} rm -r -f '" + swapFileFullPath +"'");
		sexec("{busybox} rm -r -f '/cache/swap/swapfile.swp'");
	}
	/**
	 * Writes the value to /proc/sys/vm/swappiness through the root shell.
	 */
	public void setSwappiness(int swappiness)
	{
		sEcho(""+swappiness, "/proc/sys/vm/swappiness");
	}
	/**
	 * Returns 0 if the file cannot be read or parsed.
	 */
	public int getCurrentSwappiness()
	{
		String val = Cat("/proc/sys/vm/swappiness");
		int iVal=0;
		try{iVal=Integer.parseInt(val);}catch(Exception e){}
		return iVal;
	}
	/**
	 * Resets every zram device, then divides the total size evenly across the /dev/block/zram*
	 * entries; for example, 300 MB over 3 devices gives 104857600 bytes each. Each device then
	 * gets mkswap and swapon with priority 100. Returns true when no devices exist or no swapon
	 * error contains "error".
	 */
	public boolean CheckCreateZram(int swapSizeMB) {
		DeleteZram();
		// Multiplying by 1024L first moves the arithmetic to long, so sizes of 2048 MB and above
		// do not overflow int.
		long sizeInBytesGesammt= swapSizeMB * 1024L * 1024;
		boolean result = true;
		List<FileSize> zRamDevs = new FileSize("/dev/block", this).getFileList("zram*");
		if (zRamDevs.size() == 0) return result;
		long BytesProDev = sizeInBytesGesammt / zRamDevs.size();
		String Errors = "";
		for (FileSize zRamDev : zRamDevs) {
			String zram = zRamDev.FilenameOnly();
			sEcho("" + BytesProDev, "/sys/block/" + zram + "/disksize");
			sexec("{busybox} mkswap /dev/block/" + zram);
			suRes res = sexec("{busybox} swapon -p 100 /dev/block/" + zram);
			if (res.Error.contains("error")) Errors += res.Error;
		}
		if (Errors.length() > 0) {
			myLogger.LogErr("Create Zram:" + Errors);
			result = false;
		}
		return result;
	}
	/**
	 * For every zram device, turns off swap, writes 0 to disksize and then 1 to reset.
	 */
	public void DeleteZram() {
		List<FileSize> zRamDevs = new FileSize("/dev/block", this).getFileList("zram*");
		for (FileSize zRamDev : zRamDevs) {
			String zram = zRamDev.FilenameOnly();
			sexec("{busybox} swapoff /dev/block/" + zram);
			sEcho("0", "/sys/block/" + zram + "/disksize");
			sEcho("1", "/sys/block/" + zram + "/reset");
		}
	}
	/**
	 * Tears down any existing loop swap. The swap file is reused only if it exists and its
	 * whole-MB size matches the request; otherwise it is recreated with dd from /dev/zero followed
	 * by mkswap and chmod 0600. The file is then attached to a loop node created with the fixed
	 * device numbers shown and enabled with priority 42.
	 */
	public void CheckCreateSwapFile(boolean useCacheForSwap ,String swapFileFullPath,int swapFileSizeMB) {
		String WhereAmISwap=swapFileFullPath;
		if(useCacheForSwap)
			WhereAmISwap="/cache/swap/swapfile.swp";

		if(FileExists("/dev/block/loopSwap"))
		{
		sexec("{busybox} swapoff /dev/block/loopSwap");
		sexec("{busybox} losetup -d /dev/block/loopSwap");
		sexec("{busybox} rm /dev/block/loopSwap");
		}
		myLogger.LogInfo("SwapFile:"+WhereAmISwap + "  Size:"+swapFileSizeMB);
		boolean recreateSwap=false;

		if(!FileExists(WhereAmISwap))
			recreateSwap=true;

		if(!recreateSwap){
			// GetFileSizeMB is truncated to int; for example, 255.9 becomes 255, which does not
			// match a 256 request and forces recreation.
			int currentSwapSizeMB=(int)GetFileSizeMB(WhereAmISwap);
			if(currentSwapSizeMB != swapFileSizeMB) 
				recreateSwap=true;
		}
		if (recreateSwap) {
			sexec("{busybox} rm -r -f '" + WhereAmISwap +"'");
			
			File f = new File(WhereAmISwap);
			// Creates the parent directory (for example /cache/swap) before dd; if it already
			// exists, the mkdir error is ignored.
			sexec("mkdir '"+f.getParent()+"'");
			sexec("{busybox} dd if=/dev/zero of='"+WhereAmISwap+"' bs=1M count="+swapFileSizeMB);
			
			sexec("{busybox} mkswap '"+WhereAmISwap+"'");
			sexec ("{busybox} chmod 0600 '"+WhereAmISwap+"'" );
		}
		sexec("{busybox} mknod -m640 /dev/block/loopSwap b 7 50");
		sexec ("{busybox} losetup /dev/block/loopSwap '"+WhereAmISwap+"'");
		sexec ("{busybox} swapon -p 42 /dev/block/loopSwap");
	}
	
	/**
	 * Copies userinit.sh from the files directory to /data/local/tmp, makes it executable and runs
	 * it as root. It shows a toast based on whether anything appeared on stderr. It then writes a
	 * timestamp followed by the script's stdout and stderr to userinit.result.txt on the external
	 * storage path.
	 */
	public void RunUserInit() {
		
		String from= myGetFilesDirD()+"/userinit.sh";
		String to="/data/local/tmp/userinit.sh";
		sexec("{busybox} cp -f '"+from+"' '"+to+"'");
		sexec("chmod 755 "+to);
		
		suRes res = sexec(to);
		if(res.Error.length()>0)
			ShowToast("userinit error check-> "+getExternalSdcard()+"/userinit.result.txt for results");
		else
			ShowToast("userinit executed");
		
		Date dateNow = new Date();
		SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String DateTimeString = dateformatYYYYMMDD.format(dateNow);
		
		try{
			FileWriter fos=new FileWriter(getExternalSdcard()+"/userinit.result.txt");
			fos.append(DateTimeString+":\n"+res.Result+"\n"+res.Error);
			fos.close();
		}catch(Exception ex){myLogger.LogErr("echo:"+ ex.getMessage());}
	}
}
