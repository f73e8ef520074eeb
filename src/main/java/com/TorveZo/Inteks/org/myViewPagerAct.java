/*
 * Hosts a pager of five item lists (cleanup, tasks, apps, frozen, backup) and a status panel that
 * shows free space on /data, /system and an optional vendor mount, plus memory figures. onResume
 * sets up the root shell once, which remounts partitions and switches the boot receiver on or off.
 * ReloadPage then starts a search task for the visible page when the repository marks that list as
 * stale; AsyncTaskReadyListener fills the adapter, sorts it and sets updateSpaceUsage. The
 * two-second UpdateSpaceUsageTask consumes that flag to redraw the panel. Menu choices go out to
 * ContextMenuView under request code 3 and come back through onMyOptionsItemSelected, and typing
 * in the filter box is debounced by a 500 ms timer.
 */
package com.TorveZo.Inteks.org;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Elvazo.Inteks.org.DumpSender;
import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class myViewPagerAct extends FragmentActivity  implements TextWatcher, View.OnClickListener,View.OnFocusChangeListener,ViewPager.OnPageChangeListener
{
	 /**
	  * Clicking any of the three size labels toggles the details panel; UpdateSpaceUsageTask
	  * rewrites their text.
	  */
	 TextView DataInfoText;
	 TextView SystemInfoText;
	 TextView VendorInfoText;
	 LinearLayout VendorInfoPanel;
	 
	private TextView InfoPanelDetailText;
	/**
	 * Static so the adapters and their loaded lists outlive the activity; onCreate builds each one
	 * only while it is still null.
	 */
	static ItemsAdapter cleanupAdapter;
	static ItemsAdapter backupAdapter;
	static ItemsAdapter appsAdapter;
	static ItemsAdapter tasksAdapter;
	static ItemsAdapter frozenAdapter;
	
	 IO io;
	 
	 PackageManager pm;
	 /**
	  * Set true when a search finishes or on first resume, and set false when a search starts; a
	  * timer tick that finds it true with no search running clears it and redraws the panel.
	  */
	 public static boolean updateSpaceUsage=false;
	 
	 private static final int REQUEST_ENABLE = 42;
	
	 private  root rootShell;

	 AlertDialog alert; 
	
	 private ProgressBar datasizebar;
	 private ProgressBar vendorsizebar;
	 private ProgressBar systemsizebar;

	 private ViewPager awesomePager;
	 
	 private MyPagerAdapter myPagerAdapter;
	
	 private LinearLayout filterpanel;
	 private LinearLayout infopanel;
	 private LinearLayout infopaneldetails;
	 
     private ImageView closeFilterButton;
     private ImageView openFilterButton;
     private ImageView openProbs;
	        
	 EditText txFilterinput;
	 ArrayAdapter<String> possibleActionsAdapter;

	 private PagerTitleStrip titleStrip;
	
	 Timer filtertimer;
	 /**
	  * When true, the next onResume clears it and returns before any root setup or reload.
	  */
	 public boolean contextshown;
	 /**
	  * Becomes true after root setup succeeds, or after it fails while running without root is
	  * allowed; onResume calls initrootsystem only while it is false.
	  */
	 boolean rootStared;
	 
	AsyncTask<Object, Void, Void> UsageAsyncTask;
	/**
	 * Created by startTimer and cancelled in onPause, so only one space-usage timer runs at a
	 * time.
	 */
	Timer updatespaceTimer; 
	Timer reloadTimer;
	/**
	 * Retry button of the no-root dialog: forgets the cached root result so initrootsystem probes
	 * again.
	 */
	private DialogInterface.OnClickListener retrylistener =new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			rootShell.clearRootAccessOK();
			initrootsystem(startwithoutroot);
		}
	};
	/**
	 * Negative button of the no-root dialog: opens a web page in a browser, and an exception from
	 * startActivity is swallowed.
	 */
	private DialogInterface.OnClickListener norootlistener =new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
	    	try
	    	{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.xda-developers.com"));
				startActivity(browserIntent);
	    	}
	    	catch(Exception ex)
	    	{
	    		
	    	}
		}
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		checkLayout();
	
		super.onConfigurationChanged(newConfig);
	}
    
	void setProgressbarColor( ProgressBar p,int col)
	{
		// Eight radii of 5 round every corner equally in x and y; the left-anchored, horizontally
		// clipped drawable shows only the share set by the progress level, e.g. progress 75 shows
		// the left three quarters.
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[]
		{5,5,5,5,5,5,5,5}, null, null));
		pgDrawable.getPaint().setColor(col);
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		p.setProgressDrawable(progress);
		p.setBackgroundDrawable(getResources().getDrawable(
				android.R.drawable.progress_horizontal));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.packagecontrol);
		
		pm = getPackageManager();
		rootShell = new root(this);
		myLogger.LogInfo("Main onCreate");
		
		io=new IO(this,rootShell);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		// Each adapter is created once per process, and creating it marks its list stale so the
		// first ReloadPage on that page starts a search.
		if (cleanupAdapter==null)
		{
			 cleanupAdapter =new ItemsAdapter(this,R.layout.listviewitem,repository.cleanupItems,pm.getDefaultActivityIcon(),listType.cleanup);
			 repository.SetRefreshCleanupNeeded();
		}	
		if (appsAdapter==null)
		{
			appsAdapter =new ItemsAdapter(this,R.layout.listviewitem,repository.appsItems,pm.getDefaultActivityIcon(),listType.apps);
			repository.SetRefreshAppsNeeded();
		}	
		if (tasksAdapter==null)
		{
			tasksAdapter =new ItemsAdapter(this,R.layout.listviewitem,repository.taskItems,pm.getDefaultActivityIcon(),listType.tasks);
			repository.SetRefreshTasksNeeded();
		}	
		if (backupAdapter==null)
		{
			// The backup adapter starts with the apps list type; ReloadPage switches it to backup
			// whenever page 4 is shown.
			backupAdapter =new ItemsAdapter(this,R.layout.listviewitem,repository.backupItems,pm.getDefaultActivityIcon(),listType.apps);
			repository.SetRefreshBackupNeeded();
		}	
		if (frozenAdapter==null)
		{
			frozenAdapter =new ItemsAdapter(this,R.layout.listviewitem,repository.frozenItems,pm.getDefaultActivityIcon(),listType.frozen);
			repository.SetRefreshFrozenNeeded();
		}	
		
		filterpanel=(LinearLayout) findViewById(R.id.filterpanel);
		filterpanel.setVisibility(View.GONE);
		
		infopanel=(LinearLayout) findViewById(R.id.infopanel);
		infopanel.setVisibility(View.VISIBLE);

		infopaneldetails=(LinearLayout) findViewById(R.id.infopanellayout);
		infopaneldetails.setVisibility(View.GONE);
		
		openProbs=(ImageView)findViewById(R.id.menuProbs);
		openProbs.setOnClickListener(this);
		
		checkLayout();

		openFilterButton=(ImageView)findViewById(R.id.dofilterbutton);
		openFilterButton.setOnClickListener(this);

		closeFilterButton=(ImageView)findViewById(R.id.filterbutton);
		 closeFilterButton.setOnClickListener(this);
		 
		 txFilterinput=(EditText)findViewById(R.id.txAppsfilter);
		 txFilterinput.addTextChangedListener(this);
		 txFilterinput.setOnFocusChangeListener(this);
		
		 DataInfoText=(TextView)findViewById(R.id.DataInfoText);
		 DataInfoText.setOnClickListener(this);
		
		 VendorInfoText=(TextView)findViewById(R.id.VendorInfoText);
		 VendorInfoText.setOnClickListener(this);
			
		 SystemInfoText=(TextView)findViewById(R.id.SystemInfoText);
		 SystemInfoText.setOnClickListener(this);

		 InfoPanelDetailText=(TextView)findViewById(R.id.txInfoPanelDetails);
		 
     	 VendorInfoPanel=(LinearLayout)findViewById(R.id.VendorInfoPanel);
  		 VendorInfoPanel.setVisibility(View.GONE);
		 
		 datasizebar=(ProgressBar)findViewById(R.id.datasizebar);
		 vendorsizebar=(ProgressBar)findViewById(R.id.vendorsizebar);
		 systemsizebar=(ProgressBar)findViewById(R.id.systemsizebar);
		 
		 InfoPanelDetailText.setOnClickListener(this);
		 
		setProgressbarColor(datasizebar,ItemsAdapter.colData);
		setProgressbarColor(vendorsizebar,ItemsAdapter.colSystem);
		setProgressbarColor(systemsizebar,ItemsAdapter.colSystem);

		 myPagerAdapter = new MyPagerAdapter(this, getSupportFragmentManager());
		 awesomePager = (ViewPager)this.findViewById(R.id.myViewPager);
		 // Keeps every page other than the current one alive offscreen, so switching pages does
		 // not tear down fragments.
		 awesomePager.setOffscreenPageLimit(myPagerAdapter.getCount()-1);
		 awesomePager.setAdapter(myPagerAdapter);
		 
			titleStrip=(PagerTitleStrip) findViewById(R.id.pager_title_strip);
			titleStrip.setOnClickListener(this);
		 
		// Restores the page saved by onPause; the change listener is attached only afterwards, so
		// this jump does not reach onPageSelected.
		int lt=io.s.prefs.getInt("lasttab", 0);
		
		if (lt!=awesomePager.getCurrentItem())
			setCurrentTabPage(lt);
		
		 awesomePager.setOnPageChangeListener(this);

		InputStream database = null;
		try {
		    // The bundled XML is parsed as UTF-8 by the handler; a failure is logged and startup
		    // goes on, and the stream is closed either way.
		    database = this.getAssets().open("database.xml");
		    Xml.parse(database,Xml.Encoding.UTF_8, new MyApkDatabaseContentHandler(this));
		} catch (Exception e) {
			myLogger.LogErr("Error Loading Database",e);
		} finally {
			try { if (database != null) database.close(); } catch (IOException e) {}
		}
	}
	
	private void enableDisableAutostart()
	{
		
		// The boot receiver is enabled if any of the three checks below asks for it, and disabled
		// otherwise.
		boolean auto=false;
		
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			// On Honeycomb and later, if any hibernation is set, the check service is also started
			// now with a BootComplete extra.
			if (HibernateCheckService.IsAnyHibernnate(this,rootShell))
			{
				auto=true;
				Intent serviceIntent=new Intent(this, HibernateCheckService.class);
				serviceIntent.putExtra("BootComplete", "BootComplete");
	        	startService(serviceIntent);	
			}
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if (FileSize.getFileList(rootShell, "/data/app-lib/*.backup").size()>0)
				auto=true;
		}

		if (Vendor.get(rootShell).useVendor && Vendor.get(rootShell).needAuto)
			auto=true;
		
		ComponentName componentToDisable=
	    new ComponentName("com.TorveZo.Inteks.org","com.TorveZo.Inteks.org.TorveZoBootCompleteReciver");

		// DONT_KILL_APP keeps the running process alive while the state of its own component
		// changes.
		if (auto)
			pm.setComponentEnabledSetting(componentToDisable,PackageManager.COMPONENT_ENABLED_STATE_ENABLED , PackageManager.DONT_KILL_APP);
		else
			pm.setComponentEnabledSetting(componentToDisable,PackageManager.COMPONENT_ENABLED_STATE_DISABLED , PackageManager.DONT_KILL_APP);
	
		
	}
	
	
	@Override
	public void onPageScrollStateChanged(int position) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) { ReloadPage(); }
	
	public void addLegacyOverflowButton(Window window) 
	{
		// A null decor view means setContentView has not run yet.
		if (window.peekDecorView() == null) {
		    throw new RuntimeException("Must call addLegacyOverflowButton() after setContentView()");
		}
		
		try {
		    // The flag is looked up by reflection; if the field is missing, that is ignored
		    // silently.
		    window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
		}
		catch (NoSuchFieldException e){}
		catch (IllegalAccessException e) {
		    myLogger.LogInfo("Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()",e);
		    
		}
	}

	private void checkLayout()
	{
		DisplayMetrics met = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(met);

		openProbs.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onPause()
	{
		if (updatespaceTimer!=null)
		{
			updatespaceTimer.cancel();
			updatespaceTimer=null;
		}
		int lt=io.s.prefs.getInt("lasttab", 0);
		// Page 5 has no list adapter and is not remembered; the preference is written only when
		// the visible page differs from the saved one.
		if (awesomePager.getCurrentItem()!=5 &&lt!=awesomePager.getCurrentItem())
		io.s.prefs.edit().putInt("lasttab", awesomePager.getCurrentItem()).commit();
		
		super.onPause();
	}
	
	/**
	 * Returns true only when a search task was started; with no adapter (page 5), or with a search
	 * already running, it returns false and starts nothing.
	 */
	boolean ReloadPage()
	{
		ItemsAdapter adpt;

		boolean refreshStarted=false;
		
		int curpos=awesomePager.getCurrentItem();
		
		adpt=CurrentAdapter();
		if (adpt==null)
			return refreshStarted;
		
		// Pages 2 and 4 get their list type from the page index, so sorting and refresh use the
		// apps or backup type.
		switch(curpos)
		{
			case 2:adpt.ltyp=listType.apps;break;
			case 4:adpt.ltyp=listType.backup;break;
			
		}
		
		
		// A second search is not started while the adapter's task is still running.
		if (adpt.Searcher!=null && adpt.Searcher.getStatus() == AsyncTask.Status.RUNNING)
		{
			return refreshStarted;
		}


		boolean refreshneeded=false;
		
		switch(curpos)
		{
			// Only the visible page's stale flag is checked; a new task instance is made each time
			// because an AsyncTask can execute only once.
			case 0:if (repository.CleanupRefreshNeeded){ cleanupAdapter.Searcher=new SearchForCleanupsTask(this,cleanupAdapter);refreshneeded=true;}break;
			case 1:if (repository.TasksRefreshNeeded){ tasksAdapter.Searcher=new SearchForTasksTask(this,tasksAdapter);refreshneeded=true;}break;
			case 2:if (repository.AppsRefreshNeeded){ appsAdapter.Searcher=new SearchForAppsTask(this,appsAdapter);refreshneeded=true;}break;
			case 3:if (repository.frozenRefreshNeeded){ frozenAdapter.Searcher=new SearchForFrozenTask(this,frozenAdapter);refreshneeded=true;}break;
			case 4:if (repository.BackupsRefreshNeeded){ backupAdapter.Searcher=new SearchForBackupsTask(this,backupAdapter);refreshneeded=true;}break;
		}
	
		if (refreshneeded)
		{
			// Space figures wait until the search finishes; the ready listener sets the flag
			// again.
			updateSpaceUsage=false;
			// The listener must be attached before execute so that the results reach this adapter.
			InitSearcherTask(adpt);
			FileinfosComparer.IgnoreLibSysApps=io.s.getIgnoreLibSysApps();
			adpt.Searcher.execute();
			startRefreshing();
			refreshStarted=true;
		}
		else
		{
			adpt.sort(io.s.GetCurrentSortType(adpt.ltyp ));
			stopRefreshing();
			// Re-filters by scheduling the debounce timer; the filter reads the text box, not the
			// empty string passed here.
			onTextChanged("", 0, 0, 0);
		}
		
		return refreshStarted;
	}
	
	void stopRefreshing()
	{
		try{
			// Works only when the current page's fragment is a CleanupFragment; any cast or lookup
			// failure is logged and ignored.
			CleanupFragment cf= (CleanupFragment)myPagerAdapter.getItem(awesomePager.getCurrentItem());
			cf.stopRefreshing();
		}catch(Exception ex){myLogger.LogInfo("stoprefresh",ex);}
	}
	
	void startRefreshing()
	{
		try{
			CleanupFragment cf= (CleanupFragment)myPagerAdapter.getItem(awesomePager.getCurrentItem());
			cf.startRefreshing();
		}catch(Exception ex){myLogger.LogInfo("stoprefresh",ex);}
	}
	
	private void InitSearcherTask(final ItemsAdapter adpt)
	{
		// Copies the exclude-ignored setting and clears the stop flag that the back key sets to
		// cancel a search.
		adpt.hideIgnored=io.s.GetExcludeIgnores();
		adpt.Searcher.stopme=false;
		adpt.Searcher.setBaseAsyncTaskReadyListener(new AsyncTaskReadyListener(adpt));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity is reused, extras from the new intent are handled here, and the space
		// timer is restarted.
		startTimer();
		if (intent.hasExtra("noroot"))
		{
			      // 1. Instantiate an AlertDialog.Builder with its constructor
		      AlertDialog.Builder builder = new AlertDialog.Builder(this);

		      // 2. Chain together various setter methods to set the dialog characteristics
		      builder.setMessage(R.string.cant_get_root_access_your_phone_has_to_be_rooted_for_this_to_work_)
		             .setNegativeButton(R.string.ok, norootlistener)
		             .setPositiveButton("Retry", retrylistener);
		       alert = builder.create();
		      
		       alert.show();
		}
		if (intent.hasExtra("refreshapps"))
			RefreshApps();
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultcode, Intent data)
	{
		super.onActivityResult(requestCode, resultcode, data);
		
		// Request code 3 is the ContextMenuView launched by the options menu and by the title
		// strip; its result code carries the chosen item id or page title id.
		switch(requestCode)
		{
		case 3:	
				onMyOptionsItemSelected(resultcode);
			break;
		}
		
	}
	
	void setCurrentTabPage(int page)
	{
		awesomePager.setCurrentItem(page);
		// Applying the current text spacing again makes the strip lay out its titles again after
		// the jump.
		titleStrip.setTextSpacing(titleStrip.getTextSpacing());
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		startTimer();
		myLogger.LogInfo("Main onResume");
		if (contextshown)
		{
			contextshown=false;
			return;
		}
		
		// On first start, only the help page is opened and the flag saved; root setup and loading
		// wait for the next resume.
		if (!io.s.prefs.getBoolean("helpshown",false))
		{
			try
			{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.torvezo.inteks.org"));
				startActivity(browserIntent);
			}catch(Exception ex){myLogger.LogInfo("error show help");}
			io.s.prefs.edit().putBoolean("helpshown",true).commit();
			return;
		}
		else
		if (!rootStared)
		{
			// Without root and with startwithoutroot false, the rest of the resume is skipped,
			// including the list reload.
			if (!initrootsystem(startwithoutroot)){
				return;
				}
		}

		if (getIntent().hasExtra("refreshapps"))
		{
			RefreshApps();
		}
		
		if (CurrentAdapter()!=null)
		{
			if (!ReloadPage())
			{
				// The label reads exactly "System" until the timer writes "System:" or "Sys:" with
				// a size, so this asks for the first panel fill when no search will trigger one.
				if (SystemInfoText.getText().equals("System"))
					updateSpaceUsage=true;
			}
			
			CurrentAdapter().notifyDataSetChanged();
			
			// A filter text kept from before reopens the filter panel.
			if (txFilterinput.getText().length()>0)
				openFilter();
		}
	}

	/**
	 * Passed to initrootsystem; while it is false, a missing root shell stops onResume early.
	 */
	boolean startwithoutroot=false; 
	
	boolean initrootsystem(boolean runWithoutRoot)
	{
		// Without root, the result equals runWithoutRoot; with root, partitions are remounted, the
		// boot receiver is updated and the result is the root check.
		rootShell.StartRootShell();

		
		if (!rootShell.rootAccessOK())
		{
			if (runWithoutRoot)
			{
				rootStared=true;
			}
			else
			{
				rootStared=false;
			}
		}
		else
		{
		
		rootShell.Check_LD_LIBRARY_PATH();

		// Each partition is first remounted writable with noatime and nodiratime; any stderr
		// output triggers a plain rw remount instead.
		suRes sr= rootShell.sexec("mount -o rw,remount,noatime,nodiratime auto /data");
		if (sr.Error.length()>0)
			rootShell.sexec("mount -o rw,remount /data");
    			
		
		
    	sr= rootShell.sexec("mount -o rw,remount,noatime,nodiratime auto /system");
		if (sr.Error.length()>0)
			rootShell.sexec("mount -o rw,remount /system");
		
		
    	
    	sr= rootShell.sexec("mount -o rw,remount,noatime,nodiratime auto /cache");
		if (sr.Error.length()>0)
			rootShell.sexec("mount -o rw,remount /cache");
		
		// The vendor init command runs only when the vendor is in use and defines one; InitCmd2 is
		// the fallback when the first command writes to stderr.
		if (Vendor.get(rootShell).useVendor)
		if (Vendor.get(rootShell).InitCmd!=null)
		{
			sr=rootShell.sexec(Vendor.get(rootShell).InitCmd);
			if (sr.Error.length()>0)
			if (Vendor.get(rootShell).InitCmd2!=null)
			rootShell.sexec(Vendor.get(rootShell).InitCmd2);
		}
		
		// Ends processes of another package by name through the root shell.
		rootShell.sexec("{busybox} killall com.SetVsel2.Inteks.org");
		
		
    	// The boot receiver state is rechecked on each successful root setup, after the mounts
    	// above.
    	enableDisableAutostart();
    	

        rootStared=true;
		return rootShell.rootAccessOK();
		
		}
		return rootStared;
	}

	private void RefreshApps(){ 
		// Marks the apps list stale, drops the extra so later resumes do not repeat this, and
		// jumps to the apps page.
		repository.SetRefreshAppsNeeded();
        getIntent().removeExtra("refreshapps");
		setCurrentTabPage(2);
	}
	
	@Override
	public void onRestart()
	{
		startTimer();
		super.onRestart();
	}

	void startTimer()
	{
		if (updatespaceTimer==null)
		{
			updatespaceTimer=new Timer();
			// First tick after two seconds, then every two seconds.
			updatespaceTimer.schedule(new UpdateSpaceUsageTask(), 2000,2000);
		}
	}
	
	
	
	class UpdateSpaceUsageTask extends TimerTask	{
			@Override
			public void run() {


				// The timer runs on its own thread, so the view work is posted to the UI thread.
				runOnUiThread(new Runnable(){
				@Override
				public void run() 
			{	    
				// Skipped while a search is pending or running, or when no update was asked for;
				// clearing the flag gives one redraw per request.
				if (!updateSpaceUsage || searcherRunning())
					return;
				
				updateSpaceUsage=false;

			{
				// Each array holds free KB at index 0 and total KB at index 1, as the detail text
				// below uses them.
				int[] DataFreeKB=rootShell.GetDiskFreeKB("/data");
				int[] SystemFreeKB=rootShell.GetDiskFreeKB("/system");
				int usedProzent;
				String labeltext;
				String VendorDetails="";
				if (Vendor.get(rootShell).useVendor && Vendor.get(rootShell).vendorMount!=null)
				{
					VendorInfoPanel.setVisibility(View.VISIBLE);
					
					int[] VenFreeKB=rootShell.GetDiskFreeKB(Vendor.get(rootShell).vendorMount);
					labeltext="Ext:";
					// Used percent is 100 minus the free share, e.g. 250000 free of 1000000 gives
					// 100 - 25 = 75.
					usedProzent=100-(int)(100F/VenFreeKB[1]*VenFreeKB[0]);
					
					VendorInfoText.setText(labeltext+FormatDiskSize(VenFreeKB[0]));
					vendorsizebar.setProgress(usedProzent);
					VendorDetails=Vendor.get(rootShell).vendorMount+" size="+FormatDiskSize(VenFreeKB[1])+" free="+FormatDiskSize(VenFreeKB[0]);
				}
				else
				{
					VendorInfoPanel.setVisibility(View.GONE);
				}
				
				usedProzent=100-(int)(100F/DataFreeKB[1]*DataFreeKB[0]);
				
				DataInfoText.setText("Data:"+FormatDiskSize(DataFreeKB[0]));
				
				FileinfosComparer.prioFlash=DataFreeKB[0]<512*1024;//less than 512 MB free on flash
				datasizebar.setProgress(usedProzent);
				String DataDetails="/data size="+FormatDiskSize(DataFreeKB[1])+" free="+FormatDiskSize(DataFreeKB[0]);
				
				usedProzent=100-(int)(100F/SystemFreeKB[1]*SystemFreeKB[0]);
				SystemInfoText.setText((Vendor.get(rootShell).useVendor?"Sys:":"System:")+FormatDiskSize(SystemFreeKB[0]));
				
				systemsizebar.setProgress(usedProzent);

				String SystemDetails="/system size="+FormatDiskSize(SystemFreeKB[1])+" free="+FormatDiskSize(SystemFreeKB[0]);
				String memory="";
				
				// If reading the memory figures throws, the text built so far is kept.
				try
				{
				memory="\n";
				
					// Sum of the PSS of all running app processes, in KB.
					int AppsKB=GetMemoryUsedByAppsKB()[0];
					int androidKB=0;
					int rest = 0;

					int cache=0;
					
					// Above Gingerbread, total, available and cache memory are read; otherwise
					// cache and rest stay 0.
					if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD)
					{
						ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
						ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						activityManager.getMemoryInfo(mi);
						int totalKB=rootShell.getTotalDeviceMemoryKB();
						int availableKB=(int)(mi.availMem / 1024.0F);
						cache=rootShell.getUsed4CacheMemoryKB();
						// Rest is what remains after free, app and cache memory, e.g. total
						// 1000000, available 300000, apps 400000 and cache 200000 give 100000 KB;
						// androidKB is 0 here and adds nothing.
						rest=totalKB-(availableKB+AppsKB+androidKB+cache);
					memory=memory+"Memory Total="+FormatDiskSize(totalKB)+" ";
					memory=memory+"Free="+FormatDiskSize(availableKB)+" ";
					}
					
						memory=memory+"Cache="+FormatDiskSize(cache)+" ";
						memory=memory+"AndroidApps="+FormatDiskSize(AppsKB)+" ";
					
					memory=memory+"NativeApps(/system/bin/)="+FormatDiskSize(rest)+" ";
				}
				catch(Exception ex){}
		
				// trim removes leading and trailing line breaks, e.g. the ones left by an empty
				// vendor part when no memory text follows.
				InfoPanelDetailText.setText((DataDetails+"\n"+SystemDetails+"\n"+VendorDetails+memory).trim());

			}
			}});
	}
}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The inflated menu serves only as a template; its items are copied into ContextMenuItem
		// entries for ContextMenuView.
		getMenuInflater().inflate(R.menu.myapptosysmenu, menu);
		
		ArrayList<ContextMenuItem> menuitems=new ArrayList<ContextMenuItem>();

		for (int i=0;i<menu.size();i++)
		{
			MenuItem mi=menu.getItem(i);
			
			ContextMenuItem cmi=new ContextMenuItem(mi.getItemId(),mi.getTitle().toString());
			menuitems.add(cmi);
			
			
			if (mi.hasSubMenu())
			{
				// The tabs submenu is built from the pager's page titles instead of its own
				// entries.
				if (mi.getItemId()==R.id.tabsMenuItem)		
				{
					for (int menuTitle:myPagerAdapter.getAllTitleResId())
					{
						ContextMenuItem scmi =new ContextMenuItem(menuTitle);
						cmi.addn(scmi);
					}
				}
				else
				{
					Menu subM=mi.getSubMenu();
					
					for (int s=0;s<subM.size();s++)
					{	
					MenuItem submenuitem=subM.getItem(s);
					
					ContextMenuItem scmi =new ContextMenuItem(submenuitem.getItemId(),submenuitem.getTitle().toString());
					
					cmi.addn(scmi);
					}
				}
			}
		}
		
		// the menu is shown by ContextMenuView; its result comes back in onActivityResult
		Intent intent=new Intent(this, ContextMenuView.class);
		intent.putParcelableArrayListExtra("menuitems", menuitems);
		intent.putExtra("header", "");

		startActivityForResult(intent, 3);
			
		
		// Returning false keeps the system menu from appearing, so only ContextMenuView is shown.
		return false;
	}	
	
	
	/**
	 * A page title id, from the tabs entry or the title strip, selects that page; any other id is
	 * treated as a command.
	 */
	public boolean onMyOptionsItemSelected(int resultcode)
	{
        // Handle item selection
		if (myPagerAdapter.getAllTitleResId().contains(resultcode))
		{
			setCurrentTabPage(myPagerAdapter.getPagenumber(resultcode));
		}
		else
        switch (resultcode)
        {
        // The three reboot items differ only in the two flags: the fast item passes true first,
        // the recovery item passes true second.
        case R.id.itemRebootFast:
        	rootShell.restartAndroid(true, false);
        	break;
        case R.id.itemReboot:
        	rootShell.restartAndroid(false, false);
        	break;
        case R.id.itemRebootRecovery:
        	rootShell.restartAndroid(false, true);
        	break;
        case R.id.itemQuit:
        	
				// /system is remounted read-only before leaving; without root the process exits
				// directly, and with root the package is force-stopped and the process killed by
				// pid.
				rootShell.sexec("mount -o ro,remount,noatime,nodiratime auto /system");
				 int myProcessID = android.os.Process.myPid();
				 if (!rootShell.rootAccessOK())
				 {
					 System.exit(0);
					 finish();
				 }
				 else
				 {
					rootShell.sexec("am force-stop com.TorveZo.Inteks.org"); 
				 rootShell.sexec("kill -9 "+myProcessID);
				 }
			break;
        case R.id.itemHelp:
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://com.torvezo.inteks.org"));
			startActivity(browserIntent);
			break;
        case R.id.itemBatteryStats:
			dumpsysParser.saveBattstats(rootShell);
        	break;
        case R.id.menueSendDump:
        	
        	DumpSender d=new DumpSender(this,rootShell,rootShell.rootAccessOK());
    		d.SendDumpMsg(rootShell.GetSysInfoText(),getString(R.string.please_descripe_your_problem_),getString(R.string.send_mail_));
			// Returns before the list commands below, which have no case for this id.
			return true;
        	
		default:
			break;
        }
        
        // Ids handled above fall through the second switch unchanged; page 5 has no adapter, so
        // list commands do nothing there.
        ItemsAdapter adpt=CurrentAdapter();
        
        if (adpt!=null)
        {
        switch (resultcode)
        {
        case R.id.itemRefresh:
        	// The stale flag is picked by the adapter's list type, then ReloadPage starts the
        	// search.
        	if (adpt.ltyp==listType.tasks)
        		repository.SetRefreshTasksNeeded();
        	else if (adpt.ltyp==listType.cleanup)
        		repository.SetRefreshCleanupNeeded();
        	else if (adpt.ltyp==listType.backup)
        		repository.SetRefreshBackupNeeded();
        	else if (adpt.ltyp==listType.apps)
        		repository.SetRefreshAppsNeeded();
        	else if (adpt.ltyp==listType.frozen)
        		repository.SetRefreshFrozenNeeded();
        	ReloadPage();
        	break;
        case R.id.itemsortbystate:
        	// The sort is saved per list type, so ReloadPage and the ready listener apply it again
        	// later.
        	io.s.SetCurrentSortType(sortType.byState,adpt.ltyp);
        	adpt.sort(sortType.byState);
        	break;
        case R.id.itemsortbyname:
        	io.s.SetCurrentSortType(sortType.ByName,adpt.ltyp);
        	adpt.sort(sortType.ByName);
        	break;
        case R.id.itemsortbysize:
        	io.s.SetCurrentSortType(sortType.BySize,adpt.ltyp);
        	adpt.sort(sortType.BySize);
        	break;
        case R.id.itemsortdefault:
        	io.s.SetCurrentSortType(sortType.Default,adpt.ltyp);
        	adpt.sort(sortType.Default);
        	break;
	}
        }
        return true;
    }
	
	/**
	 * Above 1024 MB the size is shown in GB, and above 99 in either unit the decimal is dropped:
	 * 2097152 KB gives 2048 MB and "2.0GB", 153600 KB gives "150MB", 51200 KB gives "50.0MB"; with
	 * a vendor in use the unit shortens to G or M.
	 */
	String FormatDiskSize(int kb)
	{
		final DecimalFormat onePlace = new DecimalFormat("0.0");
		final DecimalFormat nullPlace = new DecimalFormat("0");
		
		final String GB="GB";
		final String MB="MB";
		
		
		String ss="G";
		String sm="M";
		
		if (!Vendor.get(rootShell).useVendor)
		{
		ss=GB;
		sm=MB;
		}
		
	float mb=(kb/1024.0F);
	
	String s;
	
	   if (mb>1024)
	   {
		double gb=mb/1024.0;
		if (gb>99)
			s=nullPlace.format(gb)+ss;
		else
		s=onePlace.format(gb)+ss;
	   }
	   else
	   {	
		if(mb>99)
			s=nullPlace.format(mb)+sm;
		else
		s=onePlace.format(mb)+sm;
	   }
	
	   return s;
	}
	
	int GetUseageColor(int proz)
	{
		// The threshold is strictly above 90: 91 gets the first colour, 90 the second.
		return (proz>90?0xFFFF3333:0xFF33FF33);
	}
	
	
	int[] GetMemoryUsedByAppsKB()
	{
		// Index 1 stays 0; a null process list gives {0, 0}.
		int[] result=new int[2];
	ActivityManager AM = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	List<ActivityManager.RunningAppProcessInfo> runningApps = AM.getRunningAppProcesses();
	if (runningApps==null)
	return result;
	for (ActivityManager.RunningAppProcessInfo rapi:runningApps)
	{
		// One getProcessMemoryInfo call is made per pid; getTotalPss is in KB.
		result[0]+=AM.getProcessMemoryInfo(new int[]{rapi.pid})[0].getTotalPss();
	}
	return result;
	}

	int GetMemoryUsedByAndroidKB()
	{
		int result=0;
	ActivityManager AM = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	List<ActivityManager.RunningAppProcessInfo> runningApps = AM.getRunningAppProcesses();
	if (runningApps==null)
	return result;
	
	for (ActivityManager.RunningAppProcessInfo rapi:runningApps)
	{
	boolean pif=false;
		// Only processes whose package list contains "android", in any letter case, are counted.
		for (String s:rapi.pkgList)
		{
			if (s.equalsIgnoreCase("android"))
			{
			pif=true;
			break;
			}
		}
	
		if (pif)
		{
			result+=AM.getProcessMemoryInfo(new int[]{rapi.pid})[0].getTotalPss();
		}
	}
	return result;
	}
	
	boolean searcherRunning()
	{
		// A pending or running task counts; only a finished task, or none, lets the space update
		// run.
		return (CurrentAdapter()!=null && CurrentAdapter().Searcher!=null && CurrentAdapter().Searcher.getStatus() != AsyncTask.Status.FINISHED);
	}
	
	
	private void openFilter()
	{
		infopanel.setVisibility(View.GONE);
		filterpanel.setVisibility(View.VISIBLE);
		// Taking focus reaches onFocusChange, which asks for the soft keyboard.
		txFilterinput.requestFocus();
	}
	
	private void closeFilter()
	{
		// Clearing the text fires onTextChanged, so the list is refiltered with no filter.
		txFilterinput.setText("");
		filterpanel.setVisibility(View.GONE);
		infopanel.setVisibility(View.VISIBLE);
		
	}


	public ItemsAdapter CurrentAdapter()
	{
		return GetAdapterForPage(awesomePager.getCurrentItem());
	}

	public ItemsAdapter GetAdapterForPage(int position)
	{
		ItemsAdapter adapter=null;
		
		// Positions 0 to 4 map to the lists; any other position, such as 5, returns null.
		switch(position)
		{
		case 0:adapter=cleanupAdapter;break;
		case 1:adapter=tasksAdapter;break;
		case 2:adapter=appsAdapter;break;
		case 3:adapter=frozenAdapter;break;
		case 4:adapter=backupAdapter;break;
		}
		
		return adapter;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,	int count)
	{
		// Each keystroke cancels the pending filter and schedules a new one, so several characters
		// typed within 500 ms cause one filter run, 500 ms after the last.
		if (filtertimer!=null)
		{
			filtertimer.cancel();
			filtertimer=null;
		}
		
		
		filtertimer=new Timer();
		filtertimer.schedule(new TimerTask() {
				@Override
				public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() 
				{	    
					
					if (CurrentAdapter()!=null)
					{
						// The text is read and lowercased when the timer fires; the sequence
						// passed in is not used.
						CurrentAdapter().filterlist(txFilterinput.getText().toString().toLowerCase());
						CurrentAdapter().notifyDataSetChanged();
					}
					
				}
				});}}, 500);
	}

	@Override
	public void onClick(View v) {
		
		// The title strip opens the same menu view with only page titles, under request code 3, so
		// the choice switches pages.
		if (v==titleStrip)
		{
			ArrayList<ContextMenuItem> menuitems=new ArrayList<ContextMenuItem>();
				for (int menuTitle:myPagerAdapter.getAllTitleResId())
				{
					menuitems.add(new ContextMenuItem(menuTitle));
				}
			Intent intent=new Intent(this, ContextMenuView.class);
			intent.putParcelableArrayListExtra("menuitems", menuitems);
			intent.putExtra("header", "");
			startActivityForResult(intent, 3);
		}
		
		if (v==openProbs)
			openOptionsMenu();
		else if (v==DataInfoText || v==SystemInfoText || v==VendorInfoText || v==InfoPanelDetailText)
		{
			int currentVisibility=infopaneldetails.getVisibility();
			// Toggles the detail lines between shown and hidden.
			infopaneldetails.setVisibility(currentVisibility == View.GONE ? View.VISIBLE : View.GONE );
			
		}
		else if (v==openFilterButton || v==DataInfoText || v==SystemInfoText || v==VendorInfoText)
		{
			openFilter();
		}
		else if (v==closeFilterButton){
			closeFilter();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (v==txFilterinput)
		{
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txFilterinput, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		
	}
	
	private boolean AppsMoved() {

		for (Fileinfos fi:appsAdapter.items) 
			if (fi.moved)
				return true;
			
		return false;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
	{
	    // Back is handled in order: close the filter, cancel a running search, leave page 5 for
	    // the saved tab, offer a reboot if an app was moved; only then does the default back
	    // action run.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
	    {
	    	if (filterpanel.getVisibility()==View.VISIBLE)
	    	{
	    		closeFilter();
	    		return true;
	    	}
	    	
	    	if (CurrentAdapter()!=null && CurrentAdapter().isSearching())
        	{
        		// The search is asked to stop through its flag, and its progress row shows 99 with
        		// a cancel label until it ends.
        		CurrentAdapter().Searcher.stopme=true;
        		CurrentAdapter().progressInfo.ProgressValue=99;
        		CurrentAdapter().progressInfo.packageName=getString(R.string.cancel_);
        		CurrentAdapter().notifyDataSetChanged();
        		return true;
        	}
	    	
	    	if (awesomePager.getCurrentItem()==5)
	    	{
	    		int lt=io.s.prefs.getInt("lasttab", 0);
	    		setCurrentTabPage(lt);
	    		return true;
	    	}

	    	if (AppsMoved())
			{
	    		AlertDialog.Builder rebootBuilder = new AlertDialog.Builder(this);
		      
	    		rebootBuilder.setMessage(R.string.ok_reboot_now_)
	    		.setCancelable(true)
	    		.setPositiveButton(R.string.reboot, new DialogInterface.OnClickListener()
	    		{
	    	           public void onClick(DialogInterface dialog, int id) 
	    	           {
	    	        		  // The fast-reboot setting picks which restart variant runs.
	    	        		  if (io.s.GetFastreboot())
			    	        	   rootShell.restartAndroid(true, false);
			    	        	 else
			    	        		 rootShell.restartAndroid(false, false);
	    	           }
	    	       }).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {}
				})
	    		
	    	       .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which){}
	    	       });
				   
	    	      AlertDialog AskReboot = rebootBuilder.create();
	    	      AskReboot.show();
	    	      return true;
			}
	    	else
	    		myLogger.LogInfo("not moved!");
	    }
	   return super.onKeyDown(keyCode, event);
	}
	
	
	public void onRefresh()
	{
		ItemsAdapter adpt=CurrentAdapter();
		
		if (adpt==null)
			return;
		
		// Uses the same stale-flag choice as the refresh menu item, then ReloadPage starts the
		// search.
		if (adpt.ltyp==listType.tasks)
			repository.SetRefreshTasksNeeded();
    	else if (adpt.ltyp==listType.cleanup)
    		repository.SetRefreshCleanupNeeded();
    	else if (adpt.ltyp==listType.backup)
    		repository.SetRefreshBackupNeeded();
    	else if (adpt.ltyp==listType.apps)
    		repository.SetRefreshAppsNeeded();
    	else if (adpt.ltyp==listType.frozen)
    		repository.SetRefreshFrozenNeeded();
    		
		ReloadPage();
	}
	
	/**
	 * Bound to one adapter when its search is set up; receives that search's results when the task
	 * finishes.
	 */
	class AsyncTaskReadyListener implements myBaseAsyncTask.BaseAsyncTaskReadyListener
	{
		ItemsAdapter adpt;
		
		public AsyncTaskReadyListener(ItemsAdapter adptt)
		{
			adpt=adptt;
		}
		
		@Override
		public void BaseAsyncTaskReady(List<Fileinfos> AppItems)
		{
			// A null result changes nothing, and the refresh indicator is left as it was.
			if (AppItems!=null)
			{
			// Results are appended to the items, filtered by the current text and sorted by the
			// saved sort for the list type; a sort failure is logged and the list is shown
			// unsorted.
			adpt.items.addAll(AppItems);			
			adpt.filterlist(txFilterinput.getText().toString());
			try
			{
				adpt.sort(io.s.GetCurrentSortType(adpt.ltyp));
			}
			catch(Exception ex)
			{
				myLogger.LogErr("da stimmt was nicht mit dem sorter ...", ex);
			}
			synchronized (adpt)
			{
				adpt.notifyDataSetChanged();
			}
			// A finished search asks for a panel redraw on the next timer tick.
			updateSpaceUsage=true;
			
			stopRefreshing();
			}
		}			
		
	}
	
	
}
