/*
 * Runs the action picked from a list item's context menu against the selected Fileinfos entries.
 * doContext builds one line per selected item. For ids listed in mitnachfragen it shows a yes/no
 * dialog whose yes button is a new ContextmenuWorker. For any other non-zero id it creates a
 * worker and calls onClick at once. onClick dispatches on the string resource id. Selection
 * changes, explorer, uninstall, restore, install, store and web searches, autoruns screens, app
 * launch and mail are handled in place, and every other id goes to ContextMenuAsyncTask, whose
 * ready listener removes the returned entries from the adapter.
 */
package com.TorveZo.Inteks.org;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds one pending action so it can run straight away or later as the dialog's positive-button
 * listener, with the same fragment, adapter, selection and id either way.
 */
class ContextmenuWorker implements DialogInterface.OnClickListener {
	public ContextmenuWorker(Fragment frag, ItemsAdapter adpt, List<Fileinfos> selectedItems, int selectedContextMenuId){
		_fragment = frag;
		this.adpt=adpt;
		this.selectedItems2=selectedItems;
		this.SelectedContextmenuItemIndex2=selectedContextMenuId;
	}
	/**
	 * Supplies the activity, the package manager and startActivity for every branch of onClick.
	 */
	Fragment _fragment;
	ItemsAdapter adpt;
	private List<Fileinfos> selectedItems2;
	/**
	 * Resource id of the chosen menu string; onClick rewrites it from cleanup_all_items to
	 * do_cleanup before dispatching.
	 */
	private int SelectedContextmenuItemIndex2;
	//------------------------------------------------------------------------------
	public static boolean doContext(Fragment fragment, ItemsAdapter adpt, int itemID, String text, List<Fileinfos> selectedItems){
		// The menu item id is a string resource id, so it serves both as the action key and as the
		// default text shown in the confirmation.
		String menuItem = fragment.getString(itemID);		
		int SelectedContextmenuItemIndex = itemID;
		String menuItemName;		
		// Text passed by the caller replaces the resource text in the dialog message.
		if(text!=null) menuItemName=text; else menuItemName=menuItem;
		String title="";
		int haveLibs=0;
		// One line per item for the dialog, counting items with native libs; e.g. items A (with
		// libs) and B give "A (libs)\nB\n" and haveLibs=1.
		for( Fileinfos fi:selectedItems ){
			if( fi.hasLibs ) {
				haveLibs++;
				title += fi.label+" (libs)\n";
			}else title += fi.label+"\n";
		}	
		// Id 0 runs nothing, yet true is still returned so the menu event counts as handled.
		if(SelectedContextmenuItemIndex != 0 ){
			if(mitnachfragen(SelectedContextmenuItemIndex)){		
				AlertDialog.Builder Sicherheitsabfrage = new AlertDialog.Builder(fragment.getActivity());
				// warn about native libs when moving apps into the system partition
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && haveLibs>0 && mitMoveToSystemMenue(SelectedContextmenuItemIndex)){
					// Labels are HTML-escaped first so a < or & in a name shows as text, then
					// their newlines become <br> breaks.
					Spanned message = Html.fromHtml(
							TextUtils.htmlEncode(title).replace("\n", "<br>")+"<br><br><red><b>"+
							fragment.getActivity().getString(R.string.some_of_the_selected_apps_have_libs_and_may_not_work_properly_in_the_system_)+
							"</b></red><br><br>"+menuItemName+", "+fragment.getActivity().getString(R.string.ask_sure));
					Sicherheitsabfrage.setMessage(message);
				}else{
					String message = title+"\n"+menuItemName+", "+fragment.getActivity().getString(R.string.ask_sure);
					Sicherheitsabfrage.setMessage(message);
				}
				// The no button only dismisses the dialog; the yes listener carries the same
				// selection and id, so the action runs exactly as in the unconfirmed path.
				Sicherheitsabfrage.setCancelable(true);					
				Sicherheitsabfrage.setNegativeButton(R.string.no,null);                 
				Sicherheitsabfrage.setPositiveButton(R.string.yes,new ContextmenuWorker( fragment, adpt, selectedItems, SelectedContextmenuItemIndex));
				AlertDialog sicherheitesAbfrageDialog = Sicherheitsabfrage.create();
				sicherheitesAbfrageDialog.show();						
			}else new ContextmenuWorker( fragment, adpt, selectedItems, SelectedContextmenuItemIndex).onClick(null,0);
		}			
		return true;
	}
	//------------------------------------------------------------------------------
	static boolean mitnachfragen(int SelectedContextmenuItemIndex) {
		// Ids that change, move, rename, odex, delete or ignore entries need a yes answer first;
		// none of them has its own branch in onClick, so after confirmation they all run in
		// ContextMenuAsyncTask.
		return ( SelectedContextmenuItemIndex==R.string.disable_app ||
				SelectedContextmenuItemIndex==R.string.disable_service ||
				SelectedContextmenuItemIndex==R.string.rename_apk ||				
				SelectedContextmenuItemIndex==R.string.unfreeze_system_apk ||
				SelectedContextmenuItemIndex==R.string.update_system_file ||
				SelectedContextmenuItemIndex==R.string.update_and_odex_system_file ||
				SelectedContextmenuItemIndex==R.string.create_odex_file ||
				SelectedContextmenuItemIndex==R.string.move_app_to_data_app ||
				SelectedContextmenuItemIndex==R.string.move_app_to_system_app||
				SelectedContextmenuItemIndex==R.string.odex_to_system_app ||
				SelectedContextmenuItemIndex==R.string.odex_to_vendor_app ||
				SelectedContextmenuItemIndex==R.string.move_app_to_vendor_app ||
				SelectedContextmenuItemIndex==R.string.delete_system_apk ||
				SelectedContextmenuItemIndex==R.string.ignore_this_item
				);
	}
	//------------------------------------------------------------------------------
	static boolean mitMoveToSystemMenue(int SelectedContextmenuItemIndex) {
		// Subset of the confirmed ids that put an apk into the system partition; it only decides
		// whether the native-libs warning is added.
		return (SelectedContextmenuItemIndex==R.string.update_system_file ||
				SelectedContextmenuItemIndex==R.string.update_and_odex_system_file ||			
				SelectedContextmenuItemIndex==R.string.move_app_to_system_app||
				SelectedContextmenuItemIndex==R.string.odex_to_system_app 
				);
	}
	//------------------------------------------------------------------------------	
	class AsyncTaskReadyListener implements myBaseAsyncTask.BaseAsyncTaskReadyListener{
		ItemsAdapter adpt;		
		public AsyncTaskReadyListener(ItemsAdapter adpt){			
			this.adpt=adpt;
		}
		/**
		 * Receives the entries the task reports as gone, removes each from the adapter, empties
		 * the list and flags updateSpaceUsage before redrawing; a null list leaves the adapter
		 * untouched.
		 */
		@Override
		public void BaseAsyncTaskReady(List<Fileinfos> RemItems) {			
			if(RemItems == null)return;
			if(RemItems.size()>0)for( Fileinfos fi:RemItems ) {
				adpt.remove(fi);
			}
			RemItems.clear();		
			myViewPagerAct.updateSpaceUsage=true;
			adpt.notifyDataSetChanged();
		}
	}	
	//------------------------------------------------------------------------------	
	@Override
	public void onClick(DialogInterface dialog, int id){
		// The selection must hold at least one entry, since get(0) runs before any branch;
		// single-item actions below use only this first entry.
		Fileinfos fi = selectedItems2.get(0);
		PackageManager pm = _fragment.getActivity().getPackageManager();
		
		// Cleanup-all checks every row, swaps the selection for the adapter's checked cleanup
		// items and becomes do_cleanup, which matches no branch below and so reaches the async
		// task; fi still refers to the first entry of the old selection.
		if(SelectedContextmenuItemIndex2==R.string.cleanup_all_items){
			adpt.CheckAll();
			selectedItems2=adpt.GetSelectedCleanupItems();
			SelectedContextmenuItemIndex2=R.string.do_cleanup;	
		}

		if(SelectedContextmenuItemIndex2==R.string.uncheck_all){
			adpt.UncheckAll();
		}else if(SelectedContextmenuItemIndex2==R.string.check_all){
			adpt.CheckAll();
		}else if(SelectedContextmenuItemIndex2==R.string.openexplorer){
					FileSize myFile;
					// The folder depends on the list type: a backup list prefers an existing
					// backup path, a cleanup list its first cleanup file, anything else the apk
					// location.
					if( adpt.ltyp==listType.backup &&  fi.BackupPath!=null && fi.BackupPath.Exists() )
					myFile = fi.BackupPath;
					else if( adpt.ltyp==listType.cleanup &&  fi.CleanupFileList.size()>0 )
					myFile = fi.CleanupFileList.get(0);
					else
					myFile=fi.ApkFile();
					
					// A folder entry is opened itself; a file entry opens the folder that contains
					// it.
					final File file = new File( myFile.isFolder() ? myFile.fullFileName() : myFile.Folder()  );
					final Uri folderUri = Uri.fromFile(file);
					final Intent in = new Intent("org.openintents.action.VIEW_DIRECTORY");
					in.setData(folderUri);
					// If no installed app handles the directory action, the failure is only
					// logged.
					try{
						_fragment.startActivity(in);
					}catch(ActivityNotFoundException e){
						myLogger.LogErr("open explorer:",e);
					}
		}else if( SelectedContextmenuItemIndex2==R.string.uninstall_app || SelectedContextmenuItemIndex2==R.string.uninstall_update ){
					// Starts the system uninstall screen and updates the list at once without
					// waiting for the result; an app with both a system and a data apk keeps its
					// row with DataPath cleared, so ApkFile then falls back to the system path.
					final Uri packageURI = Uri.parse("package:"+fi.packageName);					
					final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					_fragment.startActivity(uninstallIntent);
					if(!fi.IsInSystemAndData())adpt.remove(fi); else fi.DataPath=null;
		}else if( SelectedContextmenuItemIndex2==R.string.restore_backup  ){
					// One backup is sent as the intent data; several go as full paths in the
					// multiselect extra. Either way the items are unchecked and the list is
					// redrawn.
					if( selectedItems2.size() == 1 ){
						Fileinfos fis = selectedItems2.get(0);						
						Intent i = new Intent(_fragment.getActivity(), BackupImporter.class);
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri.fromFile(new File(fis.BackupPath.fullFileName())));
						_fragment.startActivity(i);
						fis.checked=false;
					}else if( selectedItems2.size() > 1 ){
						ArrayList<String> fullpathes = new ArrayList<String>();
						for(Fileinfos fis:selectedItems2){
							fullpathes.add(fis.BackupPath.fullFileName());
							fis.checked=false;
						}
						Intent i = new Intent(_fragment.getActivity(), BackupImporter.class);
						i.setAction(Intent.ACTION_VIEW);
						i.putStringArrayListExtra("multiselect",fullpathes);
						_fragment.startActivity(i);
					}
					adpt.notifyDataSetChanged();
		}else if( SelectedContextmenuItemIndex2==R.string.install_application  ){
					final ArrayList<String> doinstallApps = new ArrayList<String>();
					for(Fileinfos fis:selectedItems2){
						// Only entries with no apk on the device and no apk backup go to the
						// installer; when none qualify, nothing starts and no app refresh is
						// requested.
						if(fis.isNotInstalled() && !fis.hasApkBackup) doinstallApps.add(fis.packageName);
					}
					if( doinstallApps.size()>0 ) {
						Intent i = new Intent(_fragment.getActivity(), BackupAppInstaller.class);
						i.setAction(Intent.ACTION_VIEW);
						i.putStringArrayListExtra("installapplist", doinstallApps);
						_fragment.startActivity(i);
						repository.SetRefreshAppsNeeded();
					}
		}else if(SelectedContextmenuItemIndex2 == R.string.market_for_updates){
					String mUri;
					// Several packages become one store search joined by +OR+, e.g. a and b give
					// q=a+OR+b; a single package opens its details page instead.
					if( selectedItems2.size() > 1 ){
						mUri = "market://search?q=";
						for(Fileinfos fis:selectedItems2){
							mUri+=fis.packageName+"+OR+";
							fis.checked=false;
						}
						// Removes the trailing +OR+ the loop leaves after the last name.
						if(mUri.endsWith("+OR+")) mUri=mUri.substring(0,mUri.length()-4);
					}else{
						mUri = "market://details?id="+selectedItems2.get(0).packageName;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mUri));
					_fragment.startActivity(intent);								

		}else if(SelectedContextmenuItemIndex2 == R.string.google_for_packagename){
					String mUri = "http://www.google.com/search?q=";
					for( Fileinfos fis:selectedItems2 ){
						mUri+=fis.packageName+"+OR+";
						fis.checked=false;
					}
					if(mUri.endsWith("+OR+")) mUri=mUri.substring(0,mUri.length()-4);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mUri));
					_fragment.startActivity(intent);		
					
		}else if(SelectedContextmenuItemIndex2 == R.string.google_for_servicename){
					String mUri = "http://www.google.com/search?q=";
					for( Fileinfos fis:selectedItems2 ){
						// Only service entries are added and unchecked, so other selected items
						// stay checked; with no services the query is left empty.
						if(fis.isService()){
							mUri+=fis.ServiceName+"+OR+";
							fis.checked=false;
						}
					}
					if(mUri.endsWith("+OR+")) mUri=mUri.substring(0,mUri.length()-4);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mUri));
					_fragment.startActivity(intent);		
						
		}else if(SelectedContextmenuItemIndex2 == R.string.google_for_apkname){
					String mUri = "http://www.google.com/search?q=";
					for( Fileinfos fis:selectedItems2 ){
						mUri+=fis.ApkNameOrgInfo()+"+OR+";
						fis.checked=false;
					}
					if(mUri.endsWith("+OR+")) mUri=mUri.substring(0,mUri.length()-4);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mUri));
					_fragment.startActivity(intent);		
		
		}else if(SelectedContextmenuItemIndex2 == R.string.google_for_title){
					String mUri = "http://www.google.com/search?q=";
					for( Fileinfos fis:selectedItems2 ){
						// Labels may hold spaces and symbols, so each is URI-encoded before
						// joining, unlike the package and service names above.
						mUri+=Uri.encode(fis.label)+"+OR+";
						fis.checked=false;
					}
					if(mUri.endsWith("+OR+")) mUri=mUri.substring(0,mUri.length()-4);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mUri));
					_fragment.startActivity(intent);		
						
		}else if(SelectedContextmenuItemIndex2 == R.string.translate_description){
					// Translates the first item's description from English into the device
					// language; an item without a description sends empty text.
					final String lg = Locale.getDefault().getLanguage();
					String mUri = "http://translate.google.de/m?langpair=en|"+lg+"&text=";
					{					
						mUri+=Uri.encode(fi.ApkDecr());
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mUri));
					_fragment.startActivity(intent);		
					
		}else if(SelectedContextmenuItemIndex2 ==R.string.enable_disable_activities){
					Intent i = new Intent(_fragment.getActivity(), autoruns.class);        		
					// The entry is handed over through a static field on autoruns before the
					// screen starts; the action string tells the two menu choices apart.
					autoruns.thisFi  = fi;
					i.setAction("disableactivities");
					_fragment.startActivity(i);  
					fi.checked=false;
		}else if(SelectedContextmenuItemIndex2 ==R.string.disable_autoruns){
					Intent i = new Intent(_fragment.getActivity(), autoruns.class);
					autoruns.thisFi  = fi;        	        		
					i.setAction("disableAutoRuns");
					_fragment.startActivity(i);    	            	    				
					fi.checked=false;
		}else if(SelectedContextmenuItemIndex2 == R.string.switchto_launch_app){
					final Intent in = pm.getLaunchIntentForPackage(fi.packageName);
					in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					try{
						_fragment.startActivity(in);
					}catch(Exception e){
						myLogger.LogErr("launch aktivity:",e);
					}
					fi.checked=false;
		}else if( SelectedContextmenuItemIndex2 == R.string.send_an_updated_description){
					// One mail body gets a block per selected item, with dots in place of an empty
					// description; the subject uses only the first item's apk name.
					String eMailText = _fragment.getActivity().getString(R.string.please_write_a_few_words_about_this_app_and_why_you_think_its_save2remove_);

					for(Fileinfos fis:selectedItems2){
						String oldDesc = ". . .";
						if(fis.ApkDecr().length()>0)oldDesc=fis.ApkDecr();
						eMailText+=fis.label+
								"\nPackageName:"+fis.packageName+
								"\nServiceName:"+fis.ServiceName+
								"\n Apk:"+fis.ApkNameOrgInfo()+
								"\n-->>Description: " +oldDesc+
								"\nSafe to remove? Yes/No/Maybe"+
								"\nSafe to Odex? Yes/No\n\n"
								;
						fis.checked=false;
					}
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@app.example" }); 
					String subject = "TorveZo " +fi.ApkNameOrgInfo()+ " Description";
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, eMailText);
					_fragment.startActivity(Intent.createChooser(emailIntent, _fragment.getActivity().getString(R.string.send_mail_)));

		}else{
					// Every remaining id, including do_cleanup and all ids that need confirmation,
					// runs here; the listener then drops whatever entries the task returns.
					ContextMenuAsyncTask contextMenuWorkerTask = new ContextMenuAsyncTask( _fragment.getActivity(), adpt, selectedItems2, SelectedContextmenuItemIndex2);
					contextMenuWorkerTask.setBaseAsyncTaskReadyListener(new AsyncTaskReadyListener(adpt));
					contextMenuWorkerTask.execute();
		}
	}
}
