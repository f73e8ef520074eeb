/*
 * Background service that searches for cleanup candidates with a SearchForCleanupsTask and, once
 * the task reports its list, cleans each item marked allwaysCheckThis through a CleanupWorker,
 * with a notification per item. The task is kept in a static field, so a start request while a
 * search is still running only stops the service. After the list is handled, the service cancels
 * notification 2 and stops itself.
 */
package com.TorveZo.Inteks.org;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.Elvazo.Inteks.org.myLogger;

import java.util.List;

public class AutoCleanup extends Service {

	static SearchForCleanupsTask fillListviewTask;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

  	@Override
  	public int onStartCommand(Intent intent,int flags, int startId) {
  		if (fillListviewTask != null && fillListviewTask.getStatus() == AsyncTask.Status.RUNNING) {
  			stopSelf();
  		}else {
	        fillListviewTask = new SearchForCleanupsTask(this, null);
	        fillListviewTask.setBaseAsyncTaskReadyListener(new myBaseAsyncTask.BaseAsyncTaskReadyListener() {
	            @Override
	            public void BaseAsyncTaskReady(List<Fileinfos> AppItems) {
	            	CleanupWorker CW = new CleanupWorker(AutoCleanup.this);
	            	
	            	// A null list skips cleaning, but the notification is still cancelled and the
	            	// service still stops.
	            	if (AppItems != null ){
	                	for(Fileinfos fi: AppItems) {
	                		if (fi.allwaysCheckThis){
	                			myLogger.LogInfo(fi.packageName);
	                			fillListviewTask.ShowNotify("cleaningup...", fi.packageName);
	                			CW.cleanupitem(fi);
	                		}
	                	}
	            	}

	            	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            	notificationManager.cancel(2);
	                stopSelf();
	            }
	        });
	        fillListviewTask.stopme = false;
	        fillListviewTask.dontShowProgress = true;
	        fillListviewTask.execute();
	      }
	      return START_NOT_STICKY;
	}
}
