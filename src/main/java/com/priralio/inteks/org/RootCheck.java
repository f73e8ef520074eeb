/*
 * Checks for root access before moving on to the donation screen. onCreate clears the notification
 * with id CantGetRootNotifyId and calls checkroot. checkroot runs root.StartRootShell on a
 * background atask while a cancellable wait dialog is shown. On OK the activity starts the
 * donation activity (unless the launching intent carries "nomainapp") and finishes. On any other
 * result, or if the user cancels the wait, a dialog offers Retry, which repeats the whole check,
 * or Ok, which continues to the next screen anyway.
 */
package com.priralio.inteks.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.su;

public class RootCheck extends Activity {
	root rootShell; 
	boolean nomainapp;
    public static int CantGetRootNotifyId=932; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager mgr=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(CantGetRootNotifyId);
		rootShell = new root(this);
		checkroot();
	}
	private AlertDialog alert;
    private AlertDialog progress;
	 private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				stopcheckRoot();								
			}
	 };
	 /**
	  * Calls clearRootAccessOK on the shared root object before starting a fresh check; each
	  * checkroot call replaces task and progress.
	  */
	 private DialogInterface.OnClickListener retrylistener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				rootShell.clearRootAccessOK();
				checkroot();
		    }
		};
		/**
		 * Continues without root: the next screen is started and this activity finishes, just as
		 * on the success path.
		 */
		private DialogInterface.OnClickListener norootlistener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							startMainApp();
							finish();
			    }
			};
	atask task;
	/**
	 * The task starts before the dialog is built, yet progress is always assigned first:
	 * onPostExecute is delivered on the main thread, which is still busy in this method, so the
	 * listener cannot run before it returns.
	 */
	void checkroot()
	{
		task = new atask();					
		task.listener = new myAsyncTaskReadyListener(){
			public void myAsyncTaskReady(su.r00t rootAccess)
			{
				progress.dismiss();
				if (rootAccess==su.r00t.OK)
				{
					startMainApp();
					finish();
				}else showNoRoot();
			}
		};
		task.execute();
		 AlertDialog.Builder bui=new AlertDialog.Builder(this);		
		 bui.setMessage("try to get root access,\nplease wait...");
		 bui.setOnCancelListener(onCancelListener);
		 progress=bui.create();
		 progress.show();		
	}
	
	/**
	 * cancel(true) makes AsyncTask skip onPostExecute for this task, so the ready listener never
	 * fires and showNoRoot here is the only follow-up.
	 */
	void stopcheckRoot()
	{
		progress.dismiss();
		task.cancel(true);
		showNoRoot();
	}
	public interface myAsyncTaskReadyListener {
		public void myAsyncTaskReady(su.r00t rootAccess);
	}
	void showNoRoot()
	{
		
		 AlertDialog.Builder bui=new AlertDialog.Builder(this);
		 String txt="Cannot Get ***Root*** Access !!!\n\nYour phone has to be ROOTED for this to work and you have to grant superuser accessrights!\n\nIf you dont know how to root your phone please visit\n\nforum.xda-developers.com\n\nfor info."; 
		 bui.setMessage(txt);
		 bui.setNegativeButton("Ok", norootlistener);
		 bui.setPositiveButton("Retry",retrylistener);
		 alert = bui.create();
		 alert.show();		
	}
	/**
	 * Passes this package's "mainapp" meta-data value to the donation activity, which later
	 * launches it as a class name. If the package lookup fails, the donation activity is still
	 * started without that extra.
	 */
	void startMainApp()
	{
		
		Intent intent=this.getIntent();
		if (!intent.hasExtra("nomainapp"))
		{	
			Intent in=new Intent(this,donation.class);
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String mainapp=ai.metaData.getString("mainapp");
				in.putExtra("mainapp", mainapp);					
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			startActivity(in);
		}
	}
	 /**
	  * _rootAccess is written in doInBackground and read in onPostExecute; AsyncTask orders these
	  * so the UI thread sees the background result. listener must be set before execute, as
	  * checkroot does.
	  */
	 class atask extends AsyncTask<Object, Void, Void>
	 {
		 public myAsyncTaskReadyListener listener;
		 su.r00t _rootAccess = su.r00t.NotChecked;
		@Override
		protected Void doInBackground(Object ... o) {
			_rootAccess=rootShell.StartRootShell();
			return null;						
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			listener.myAsyncTaskReady(_rootAccess);
		}
		 
	 }	

}
