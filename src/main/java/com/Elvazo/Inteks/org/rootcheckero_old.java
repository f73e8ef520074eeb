/*
 * Static helpers for checking for root and for surfacing a superuser manager app. canGetRootAccess
 * passes su.exec a command that redirects id output into a file in the app's files directory and
 * treats that file's existence as success. canGetRootAccess_ starts su as a process, echoes a
 * marker, and polls stdout and stderr for up to 15 seconds. processRunning, checkStream and sleep
 * serve only that polling path. showSuperUser looks at the top task and the running processes to
 * decide whether to switch.
 */
package com.Elvazo.Inteks.org;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

public class rootcheckero_old {

	/**
	 * exitValue throws while the process has not exited, so a throw means it is still running; a
	 * null process counts as not running.
	 */
	static boolean processRunning(Process proc) {
		boolean res = false;
		try {
			if(proc!=null)
				proc.exitValue();
		} catch (Exception e) {
			res = true;
		}
		return res;
	}

	/**
	 * Reads lines only while bytes are available, so it never blocks; it returns them only when
	 * the text without newlines trims to more than one character, otherwise "".
	 */
	private static String checkStream(DataInputStream osRes) {
		try {
			if (osRes.available() > 0) {
				String s = "";
				do {
					s += osRes.readLine() + "\n";
				} while(osRes.available() > 0);
				if (s.replace("\n", "").trim().length() > 1)
					return s;
			}
		} catch (Exception e) {
		}
		return "";
	}

	static void sleep(long ms) {
		try {Thread.sleep(ms);} catch (Exception e) {}
	}

	/** Brings a running superuser app to the front unless it is already the top activity */
	public static void showSuperUser(Context con)
	{
		ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		String packageName = componentInfo.getPackageName();
		if(packageName.compareToIgnoreCase("com.noshufou.android.su") == 0)
			return;
		if(packageName.compareToIgnoreCase("eu.chainfire.supersu") == 0)
			return;
		ActivityManager AM = (ActivityManager)con.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = AM.getRunningAppProcesses();
		// Brings forward the first running process whose package list contains either of the two
		// names.
		for(ActivityManager.RunningAppProcessInfo rapi : runningApps){
			for (String pks : rapi.pkgList) {
				if(pks.compareToIgnoreCase("com.noshufou.android.su") == 0){
					switchTo(con, pks);
					return;
				}
				if(pks.compareToIgnoreCase("eu.chainfire.supersu") == 0){
					switchTo(con, pks);
					return;
				}

			}
		}
	}

	private static void switchTo(Context con, String pks) {
		Intent in=con.getPackageManager().getLaunchIntentForPackage(pks);
		// REORDER_TO_FRONT brings an existing activity forward instead of starting a new instance;
		// a failed start is only logged.
		in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try{con.startActivity(in);}catch(Exception e){Log.e("inteks","FLAG_ACTIVITY_REORDER_TO_FRONT"+e.getMessage());}
	}


	public static boolean canGetRootAccess(Context con) {

		boolean rootAccess = false;
		try
		{
			String filename = con.getFilesDir() + "/rootok.txt";
			File f = new File(filename);
			// Deleting any earlier file first means a leftover from a previous check cannot count
			// as success.
			if(f.exists())f.delete();

			String cmd = "id > '" + filename +"'";
			su shell = new su("su");
			shell.exec(cmd,20,15L);
			shell.close();

			File f1 = new File(filename);
			rootAccess = f1.exists();
		}
		catch (Exception e) {e.printStackTrace();rootAccess = false;}
		return rootAccess;
	}

	public static boolean canGetRootAccess_(Context con)
	{
		boolean rootAuthorized = false;
		Process process = null;

		String rootAccessOK = "rootAccess";

		ProcessBuilder processBuilder = new ProcessBuilder("su");
		// The 200 ms pause gives a denied or missing su time to exit, so the processRunning check
		// below can detect it.
		try{process = processBuilder.start(); sleep(200);} catch(Exception e) { Log.e("inteks","Start su Process:" + e.getMessage()); }
		if( process == null) return false; 
		// An su process that has already exited means no root; its first error line is logged if
		// one is available.
		if (!processRunning(process) ){
			String err = "";

			try {
				DataInputStream esR = new DataInputStream (process.getErrorStream());
				if( esR.available() > 0 ) err += esR.readLine();
				esR.close();
			} catch( Exception e) {err += e.getMessage() + "";}
			
			Log.e("inteks","rootchecker su closed errorstream->" + err );
			return false;
		}

		if( processRunning(process)){
			long verbrauchteMS = 0;
			long timeoutMS = 15000;
			long commandStartMS = SystemClock.elapsedRealtime();
			try{
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				os.writeBytes("echo '" + rootAccessOK + "'\n");
				os.flush();
			} catch (Exception e ){}

			DataInputStream
			osR = new DataInputStream (process.getInputStream()),
			esR = new DataInputStream (process.getErrorStream());


			String OutResult = "";
			String ErrResult = "";
			OutResult += checkStream(osR).trim();
			ErrResult += checkStream(esR).trim();

			// Polls every 200 ms until there is output or error text, the process exits, or 15000
			// ms of elapsedRealtime have passed.
			while( processRunning(process) && OutResult.length() == 0 && ErrResult.length() ==0  && verbrauchteMS < timeoutMS)
			{
				sleep(200);
				OutResult += checkStream(osR).trim();
				ErrResult += checkStream(esR).trim();
				verbrauchteMS = SystemClock.elapsedRealtime() - commandStartMS;
			}
			process.destroy();

			// Any text on stderr counts as failure, even if the marker also arrived.
			if( ErrResult.length() > 0) {
				Log.e("inteks","rootaccessprob->" + ErrResult);
				return false;
			}
			
			if ( OutResult.contains(rootAccessOK) ) rootAuthorized = true;
		}
		return rootAuthorized;
	}

}
