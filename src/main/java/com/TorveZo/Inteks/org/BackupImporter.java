/*
 * Restores apps and their data from backups handed over by a view intent, either as one path in
 * the data URI or as a list under "multiselect". onResume turns each path into a RestoreJob and
 * shows four choices. Picking one starts RestoreAppUndOderData, which works through the shared job
 * list in the background. For each job it extracts archives with tar through the root shell, finds
 * the package name, kills the app and installs the APK and/or restores the data archive. Extracted
 * folders are deleted afterwards, and a closing dialog finishes the activity.
 */
package com.TorveZo.Inteks.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.List;

public class BackupImporter extends Activity implements AdapterView.OnItemClickListener {
	private root r;
	private IO fileOps;
	String importPfad = "";
	boolean marketshow = false;

	private ListView profSpinner;
	private ArrayAdapter<String> profAdapter;

	List<RestoreJob> Restorejobs = new ArrayList<RestoreJob>();

	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	   r = new root(this);
       	   fileOps = new IO(this,r);
	   // Archives are extracted under this folder on the external SD card, which is created up
	   // front so tar -C has a target.
	   importPfad = r.getExternalSdcard() + "/import";
	   r.CheckCreateDir(importPfad);
	
	   setContentView(R.layout.governorselect);
	
	   profSpinner = (ListView) findViewById(R.id.proflistView);
	   profAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
	   profSpinner.setAdapter(profAdapter);
	   profSpinner.setOnItemClickListener(this);
	   
	   super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onResume() {
		Intent intent = getIntent();
		String action = intent.getAction();
		
		// Intents with the Drive open action are ignored; a filled adapter means the jobs were
		// created on an earlier onResume, so they are not added twice.
		if (!action.equals("com.google.android.apps.drive.DRIVE_OPEN") && profAdapter.isEmpty()){
			if ( action.equals(Intent.ACTION_VIEW)){
				if (intent.hasExtra("multiselect")){
					ArrayList<String> multiFullPathes = intent.getStringArrayListExtra("multiselect");
					for(String multiFullPath: multiFullPathes) {
						Restorejobs.add(new RestoreJob(multiFullPath));
					}
				}
				else{
					String fullFileName = "" + intent.getData().getPath();
					if ( fullFileName.length() > 0 ){
						Restorejobs.add(new RestoreJob(fullFileName));
					}
				}

		        // With no job there is nothing to offer, and the activity closes.
		        if ( Restorejobs.size() > 0){
					profAdapter.add(getString(R.string.restore_app_and_data));
					profAdapter.add(getString(R.string.restore_data_only));
					profAdapter.add(getString(R.string.restore_app_only));
					profAdapter.add(getString(R.string.cancel));
		        }
		        else{
		        	finish();
		        }
			}
		}
		
		super.onResume();
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The choice is matched by its displayed text: "app only" sets restoreApk, "data only"
		// sets restoreData, "app and data" sets both, and anything else, such as cancel, shows the
		// text and finishes.
		if (parent == profSpinner) {
			boolean restoreData = false;
			boolean restoreApk = false;

			if (profAdapter.getItem(position).equals(getString(R.string.restore_app_only))){
				restoreApk = true; 
			}
			else if (profAdapter.getItem(position).equals(getString(R.string.restore_data_only))){
				restoreData = true; 
			}
			else if (profAdapter.getItem(position).equals(getString(R.string.restore_app_and_data))){
				restoreData = true;
				restoreApk = true;
			}
			else{
				Toast.makeText(this, profAdapter.getItem(position), Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// The task gets the activity's own Restorejobs list and empties it as it goes.
			new RestoreAppUndOderData(this,restoreApk,restoreData,Restorejobs).execute(null,null);
		}
	}

	/**
	 * Restore state for one file: FullFileName is the path from the intent,
	 * importedBackupFolderName is set only for an extracted archive, and istEntpacked keeps the
	 * file from being unpacked twice.
	 */
	class RestoreJob {
		String FullFileName;
		
		String importedBackupFolderName;
		String FolderImTarFileWoDieFileDrinLiegen;
		String packageName;
		FileSize DataTarGz;
		FileSize apkFile;
		boolean istEntpacked;
		
		public RestoreJob(String fullFileName) { 
			FullFileName = fullFileName;
		}
				
	    /**
	     * Any regular file is treated as an archive to extract; anything else is used directly as
	     * the backup folder.
	     */
	    boolean BackupIsZipFile(){
	    	return r.isFile(FullFileName);
	    }
		
    }

    class RestoreAppUndOderData extends AsyncTask<Void, Object, Void> {
        ProgressDialog searchAppProgress;
        String  msgtext = "";
        Context _con;
        List<RestoreJob> _jobs;
        private boolean restoreApk;
        private boolean restoreData;
        
        RestoreAppUndOderData(Context con,boolean RestoreApk,boolean RestoreData,List<RestoreJob> jobs) {
              restoreApk = RestoreApk;
              restoreData = RestoreData;
            _con = con;
            _jobs = jobs;
        }
        protected Void doInBackground(Void... params) {
        	
        // Progress runs 40 at the start, 60 after the APK install, 80 after the data restore and
        // 100 at the end, always against a maximum of 100.
        publishProgress(40, 100, R.string.restore_backup);
        
        while( _jobs.size() > 0 ) {
        	// Jobs are taken from the end of the list and removed once handled, so the loop ends
        	// when the list is empty, whether or not each restore succeeded.
        	RestoreJob job = _jobs.get(_jobs.size()-1);
        	
        	if (!job.istEntpacked)
        		backupfileauspackenUndPackageNameHolen(job);

        	if (job.packageName.length() > 0) {
	        	// The app is stopped before its APK or data is replaced; single quotes are escaped
	        	// for the shell, so a'b becomes 'a'\''b'.
	        	r.sexec("{busybox} killall '" + job.packageName.replace("'", "'\\''") + "'");
	        	
	        	if (restoreApk) {
		        	// Each step runs only if its file was found, and it reports progress only when
		        	// IO reports success.
		        	if ( job.apkFile.Exists() &&
		        		 fileOps.restoreInstallApkFile(job.apkFile) ) {
		        		publishProgress(60, 100, R.string.restoring_app  );
		        	}
	        	}
	
	        	if (restoreData) {
		        	if ( job.DataTarGz.Exists() &&
		        		 fileOps.RestoreDataDataTar(job.packageName,job.DataTarGz)){
		        		publishProgress(80, 100, R.string.restoring_data  );
		        	}
	        	}
        	}

        	// Only extracted archives set this folder, so a backup passed as a directory is never
        	// deleted.
        	if ( job.importedBackupFolderName != null && job.importedBackupFolderName.length() > 0 ){
        		fileOps.DeleteDir(job.importedBackupFolderName);
        	}
        	
        	 _jobs.remove(job);
        }
    	
        return null;
        }
        /**
         * The alert's close button finishes the activity, and this runs only after every job was
         * handled.
         */
        protected void onPostExecute(Void params) {
        	publishProgress(100, 100, R.string.ready );
        	searchAppProgress.hide();
        	searchAppProgress.dismiss();
	        
	        AlertDialog.Builder alert = new AlertDialog.Builder(_con);
	        alert.setMessage(R.string.ready);
	        alert.setPositiveButton("close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					BackupImporter.this.finish();
				}
			});
	        alert.show();
        	
        	}
        protected void onPreExecute() {
                	searchAppProgress = new ProgressDialog(_con);
                searchAppProgress.setIcon(R.drawable.school); 
                searchAppProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                msgtext = _con.getString(R.string.please_wait_);  
                searchAppProgress.setMessage(msgtext);
             	// Back only shows 99 and the cancel text; returning false leaves the key to
             	// default handling, which setCancelable(false) keeps from closing the dialog.
             	searchAppProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ( keyCode == KeyEvent.KEYCODE_BACK ){
							searchAppProgress.setProgress(99);
							searchAppProgress.setMessage(_con.getString(R.string.cancel_));
						}
						return false;
					}
				});
             	searchAppProgress.setCancelable(false);
                searchAppProgress.show();
        }
    	@Override
    protected void onProgressUpdate(Object... item) {
            // item holds the progress, the maximum and a detail that is either a String or a
            // string resource id; the detail is shown in brackets under the base message.
            searchAppProgress.setProgress((Integer) item[0]);
        	searchAppProgress.setMax((Integer) item[1]);
        	if (item[2].getClass() == String.class){
        		searchAppProgress.setMessage(msgtext + "\n(" + (String) item[2] + ")");
        	}
        	else{
        		searchAppProgress.setMessage(msgtext + "\n(" + _con.getString((Integer)item[2]) + ")");
        	}
    }
    };

	/**
	 * Fills in packageName, the data archive and the APK file for a job, extracting the job's file
	 * first when it is a regular file.
	 */
	private void backupfileauspackenUndPackageNameHolen(RestoreJob job)
	{
	    if ( job.BackupIsZipFile() ) {
	    	// The package name and the folder stored inside the archive come from IO before
	    	// extraction; the folder name then locates the extracted copy under importPfad.
	    	job.packageName = fileOps.getSCBFpackagename(job.FullFileName);
	        job.FolderImTarFileWoDieFileDrinLiegen = fileOps.getSCBFolderImTar(job.FullFileName);
	        myLogger.LogInfo(job.FullFileName);
	        // single quotes in the path are escaped for the shell
	        String cmd = "{busybox} tar -pxvzf  '" + job.FullFileName.replace("'", "'\\''") + "' -C "+importPfad;
	        suRes res = r.sexec(cmd);
	        myLogger.LogInfo(res.Result);
	        
	        job.importedBackupFolderName = importPfad + "/" + job.FolderImTarFileWoDieFileDrinLiegen;
	    }
	    else{
	    	// For a directory, the last path element serves as the package name.
	    	job.packageName = new FileSize(job.FullFileName, r).FilenameOnly();
	    }
	    
	    
	    FileSize BackupFolder = new FileSize(job.FullFileName,r);
	    if (job.importedBackupFolderName != null && job.importedBackupFolderName.length() > 0 ){
	    	BackupFolder = new FileSize(job.importedBackupFolderName,r);
	    }
	        
	    job.DataTarGz = IO.GetBackupDataData(BackupFolder);
	    job.apkFile = IO.getBackupedApkFile(BackupFolder);
	    
	    // When an APK was found, the package name stored in it replaces the one taken from the
	    // file or folder name.
	    if (job.apkFile.Exists()){
	        PackageManager pm = getPackageManager();
	        PackageInfo sysappinfo = pm.getPackageArchiveInfo(job.apkFile.realPath(), 0);
	        if (sysappinfo != null)
	        	job.packageName = sysappinfo.packageName;
	    }
	    
	    job.istEntpacked = true;
	}

}
