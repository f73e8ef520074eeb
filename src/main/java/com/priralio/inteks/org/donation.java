/*
 * Decides whether to show a donation prompt before launching the app's main activity. onCreate
 * skips the prompt when a stored per-device check from the last 30 days exists, or when the last
 * prompt was less than halbestundeInMs ago. Otherwise it looks for a separate key package and, if
 * that is installed and new enough, asks the package's checker activity for a result. A missing or
 * old key, or a failed check, calls dowaiting, whose DonationTask replaces the waiting dialog with
 * a yes/no question. All timestamps live in the "donation" SharedPreferences, which onCreate opens
 * before any other method uses them.
 */
package com.priralio.inteks.org;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;

import com.Elvazo.Inteks.org.myLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class donation extends Activity {

	/**
	 * 1000*60*15 = 900000 ms. onCreate compares the time since "lastask" against it, so a prompt
	 * 10 minutes ago (600000 ms) means the prompt is skipped.
	 */
	static long   halbestundeInMs=1000*60*15;
	static String[] yes = new String[] {"With pleasure", "Yes", "I like to",  "Absolutely", "Surely", "Of Course" };
	static String[] no= new String[] {"Not Now", "Ask Later", "No Thanks"};
	private  ProgressDialog showWaitingDialog;
	private Timer timerDerDenWartenDialogBeendet;
	private AlertDialog askForDonationDialog;

	/**
	 * Declining kills the key's background processes and continues to the main activity.
	 */
	private DialogInterface.OnClickListener nothankslistener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			killkey();
			startMainApp();
	    }
	};
	/**
	 * Donating opens the key's store listing and finishes without starting the main activity.
	 */
	private DialogInterface.OnClickListener donatelistener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int i) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.SetVsel2.Inteks.org"));			
			startActivity(intent);
			killkey();
			finish();
	    }
	};
	public String theQuestion = "Support further development through a donation?";
	/**
	 * Static and set in onCreate; dowaiting and onActivityResult rely on that having happened
	 * first.
	 */
	private static SharedPreferences preferences;
	public static boolean SdCardMounted() {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return true;
	}

	String getMainAppName()
	{
		Intent intent=this.getIntent();
		String mainpn;
		if (intent.hasExtra("mainapp"))
		{	
			mainpn=intent.getStringExtra("mainapp");
			int pos=mainpn.lastIndexOf(".");
			if (pos>0) mainpn=mainpn.substring(0, pos);
		}else 
		{
			mainpn = myLogger.Tag();
		}
		return mainpn;
	}
	
	long getInstallDate()
	{
		long installdate = 0;
		final String AppTag=getMainAppName()+".";
		if (SdCardMounted()){
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File dir = new File(sdcardPath+"/Android/data/com.google.android.install");
			dir.mkdirs();		
			if (dir.isDirectory()){
				String[] files = dir.list(new FilenameFilter() {	
					@Override
					public boolean accept(File dir, String filename) {
						return (filename.startsWith(AppTag));
					}
				});
				if ((files!=null) && (files.length>0)){
					String datum =files[0].replace(AppTag, "");
					installdate =  Long.parseLong(datum);
					if (installdate>0) return installdate;
				}else{
					File file = new File(dir.getAbsolutePath()+"/"+AppTag+(new Date()).getTime());
				    try {
						if (file.createNewFile()==true)return installdate;
					} catch (IOException e) {
						myLogger.LogErr("get this date",e);
					}
				}
			}

		} 
		installdate = preferences.getLong("inst", 0);
		if (installdate==0) {
			preferences.edit().putLong("inst",(new Date()).getTime()).commit();
		}
		return installdate;
	}


	@SuppressWarnings("deprecation") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The "D" prefix forms the preference key checked below; a timestamp stored by
		// onActivityResult only matches if the checker returns an id in this same form.
		String deviceid = "D"+android.provider.Settings.Secure.getString(this.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		
		preferences =  getSharedPreferences("donation", MODE_PRIVATE);
		Date jetzt = new Date();
		final long eineWoche=7*24*60*60*1000;
		long vorEinerWoche =  jetzt.getTime() - eineWoche;
		// With a debugger attached both shortcuts are bypassed, so the key check or prompt always
		// runs.
		if (true
				&& !Debug.isDebuggerConnected() 
			 ){
			long la = preferences.getLong("lastask",  0);	
			long licCheck = preferences.getLong(deviceid,  0);
			// The 1000L forces long arithmetic: 30 days is 2592000000 ms, which would overflow
			// int.
			final long Dtage =  1000L*60*60*24*30;			
			long vor30tage = jetzt.getTime() - Dtage;
			// A check stored 10 days ago is newer than vor30tage and skips everything; one 31 days
			// old falls through to the lastask test.
			if (licCheck>0)
			{
				if (licCheck>vor30tage)
				{
					startMainApp();
					return;
				}	
			}
			// Skips when a prompt was shown within the window; la==0 (never asked) always falls
			// through to the key lookup.
			if  (!(la==0 || jetzt.getTime()-la>=halbestundeInMs))
			{
				startMainApp();
				return;
			}		
		}
		
		PackageManager pm=getPackageManager();
		PackageInfo PI=null;
		// Any lookup failure, including the package being absent, leaves PI null and leads to the
		// donation prompt.
		try{
			PI=pm.getPackageInfo("com.SetVsel2.Inteks.org", PackageManager.GET_ACTIVITIES);					
		}catch(Exception e)
		{
		}
		if (PI==null)
		{
			dowaiting("<big>Please take a second and think about a <b>donation to support further development.</b><big>");
			return;
		}else
		{
			// Key versions below 37 get the update question instead of the donation question;
			// theQuestion is read later by DonationTask.
			if (PI.versionCode<37)
			{
				myLogger.LogErr("setvsel2 Version:"+PI.versionCode+" resultcode:-1");
				theQuestion="Check playstore for updates?";					
				dowaiting("Your KEY is <b>out of date</b>. Please<br>check playstore for update.");
				return;
			}
		}

		// REORDER_TO_FRONT brings an existing checker instance forward; its answer arrives in
		// onActivityResult with request code 0.
		Intent in=new Intent();
		in.setClassName("com.SetVsel2.Inteks.org","com.SetVsel2.Inteks.org.DChecker");
		in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		donation.this.startActivityForResult(in,0);				
	}

	/**
	 * With a "mainapp" extra (as RootCheck supplies), that class in this package is started;
	 * without it the caller receives result code 1. Either way this activity finishes.
	 */
	void startMainApp()
	{
		Intent intent=this.getIntent();
		if (intent.hasExtra("mainapp"))
		{
			String mainpn=intent.getStringExtra("mainapp");
			Intent in2=new Intent( );

			in2.setClassName(this,mainpn);
			startActivity(in2);
		}else
		{
			setResult(1);
		}
		finish();				
	}
	/**
	 * Only runs on API level 8 or later, where killBackgroundProcesses exists; failures are
	 * logged, not rethrown.
	 */
	public void killkey(){
		if (!(android.os.Build.VERSION.SDK_INT < 8)) {
			ActivityManager AM=(ActivityManager)getSystemService(this.ACTIVITY_SERVICE);
			try {
				AM.killBackgroundProcesses("com.SetVsel2.Inteks.org");
				AM.killBackgroundProcesses("com.SetVsel2.Inteks.org");
				
			} catch (Exception e) {
				Log.i("inteks", ""+e.getMessage());
			}
		}				
	}
	/**
	 * deviceid stays "null" when no data comes back. Result code 1 stores the current time under
	 * the returned id, so a later onCreate within 30 days can skip the prompt. Any other code
	 * shows the out-of-date message.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent  data)
	{
		String deviceid="null";
		if (data!=null)
		{
			deviceid=data.getStringExtra("deviceid");
		}
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==1) {			
			if (deviceid.length()>0) preferences.edit().putLong(deviceid,(new Date()).getTime()).commit();
			killkey();
			startMainApp();
		}
		else
		{
			Log.i("inteks", "setvsel2 DeviceID:"+deviceid+" resultcode:"+resultCode);
			theQuestion="Check playstore for updates?";					
			dowaiting("Your KEY is <b>out of date</b>. Please<br>check playstore for update.");		
			killkey();
		}
	}
	int progress=0;
	/**
	 * Records "lastask" first so the halbestundeInMs window starts now, then shows a
	 * non-cancellable spinner and schedules DonationTask 9000 ms later on a new Timer.
	 */
	void dowaiting(String msg) {

		long la = (new Date()).getTime();
		preferences.edit().putLong("lastask",  la).commit();
		
		WartenDialogBauen(msg);
		showWaitingDialog.show();

		timerDerDenWartenDialogBeendet = new Timer();
		timerDerDenWartenDialogBeendet.schedule(new DonationTask(), 9000);
	}
	
	/**
	 * Runs on the Timer thread, so the dialog work is posted to the UI thread; cancelling the
	 * timer afterwards ends its background thread.
	 */
	class DonationTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					donation.this.showWaitingDialog.hide();
					donation.this.showWaitingDialog.dismiss();

					askForDonationDialogBauen(theQuestion);

					donation.this.askForDonationDialog.show();
					donation.this.timerDerDenWartenDialogBeendet.cancel();
				
				}
			});
		}
	}
	/**
	 * Labels and button sides are picked from uptimeMillis, which is read three times. Example: at
	 * 12345 ms, 12345%6 = 3 gives "Absolutely", 12345%3 = 0 gives "Not Now", and an odd value puts
	 * the no label on the positive button. The dialog cannot be dismissed without choosing.
	 */
	void askForDonationDialogBauen(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml(message)).setCancelable(false);

	    String yesstring = yes[(int) (SystemClock.uptimeMillis()%yes.length)];
	    String nostring = no[(int) (SystemClock.uptimeMillis()%no.length)];
		
	    if ((SystemClock.uptimeMillis()%2) == 0) {
			builder.setNegativeButton(nostring, nothankslistener).setPositiveButton(yesstring, donatelistener);     	
	    } else {
			builder.setPositiveButton(nostring, nothankslistener).setNegativeButton(yesstring, donatelistener);    	
	    }
	    
		askForDonationDialog = builder.create();
	}
	
	
	void WartenDialogBauen(String message) {
		showWaitingDialog = new ProgressDialog(this);
		showWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		showWaitingDialog.setMessage(Html.fromHtml(message));
		showWaitingDialog.setCancelable(false);
	}

}
