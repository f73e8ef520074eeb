/*
 * Collects two logcat snapshots and opens an email chooser with them. SendDumpMsg puts a
 * warnings-and-above log into the message body. It writes a fuller log to a world-readable temp
 * file, which it attaches, and it appends the package name and version to the body. ReadLogcat
 * passes the command to the `root` object when one was given with useRoot set, and otherwise runs
 * logcat as a child process. Tag filters come from myLogger.allTags, so they cover only tags that
 * myLogger.Tag has already produced.
 */
package com.Elvazo.Inteks.org;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class DumpSender {

	Context _con;
	root r;
	private boolean useRoot;

	public DumpSender(Context con, root shell, boolean useRoot) {
		_con = con;
		this.r = shell;
		this.useRoot = useRoot;
	}
	
	public DumpSender(Context con) {
		_con = con;
		this.useRoot = false;
	}

	String ReadLogcat(String Filter)
	{
		StringBuilder log = new StringBuilder();
		// The root path needs both a non-null r and useRoot; the one-argument constructor leaves r
		// null, so it always reads through the child process below.
		if( r!= null && this.useRoot ) {
			suRes result =  r.sexec("logcat " + Filter,100, 60L);
			return result.Result;
		}
		try {
			Process process = Runtime.getRuntime().exec("logcat "+Filter);
		    BufferedReader bufferedReader = new BufferedReader(
		
		    new InputStreamReader(process.getInputStream()));
			
			String line = "";
			// Every filter used here contains -d, so logcat dumps and exits and this loop ends at
			// end of stream; on IOException the text read so far is returned.
			while ((line = bufferedReader.readLine()) != null) {
			    log.append(line + "\r\n");
			}
		    bufferedReader.close();
		    process.destroy();
		} catch (IOException e) {
		}
		return log.toString();
	}
		
	
	/**
	 * Builds one entry per recorded tag, e.g. tags a.b and inteks with "w" give "a.b:w inteks:w ".
	 */
	String GetTags(String lev) {
		String res = "";
		for(String t:myLogger.allTags){
			res+=t + ":"+lev+" ";
		}
		return res;
	}
	
	
	public void SendDumpMsg(String devInfo, String msgString,String sendMailStr){
	    // The trailing *:s silences every tag not listed, so only the named tags at their given
	    // levels remain.
	    String ErrFilter = "-d inteks:w " + GetTags("w") + " *:s";
	    String Errors = ReadLogcat(ErrFilter);
	    String LogFilter = "-d inteks:* "  + GetTags("*") + " WindowManager:e AndroidRuntime:e ActivityManager:e Kernel:e *:s";
	    String dump = ReadLogcat(LogFilter);
	    
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"dumps@vendor.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _con.getPackageName()+" Logcat Dump");
        
        File tf = new File("/data/local/tmp/logdump.txt");
        try {
			tf = File.createTempFile("logdump", ".txt");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
        	try {
        		tf.setReadable(true,false);
        	} catch( Exception e) {
        		e.printStackTrace();
        	}
            
        }
        FileWriter fw = null;
        try {
        	fw = new FileWriter(tf);
        	fw.append(dump);
        	fw.flush();            	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finally
        {
        	if (fw!=null) try{fw.close();}catch (IOException e) {e.printStackTrace();}
        }
        
        if (tf.exists())
        	emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tf));
        
        String vers = "";
        try {
            vers = _con.getPackageName();
            PackageInfo packageInfo = _con.getPackageManager().getPackageInfo(vers, 0);
            vers = vers+": " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			vers = "Version: ??";
		}
        
        String msg  = msgString + devInfo + "\n\n" + Errors+"\n\n"+vers+"\n";
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,msg);
        _con.startActivity(Intent.createChooser(emailIntent, sendMailStr));
	}

	

}
