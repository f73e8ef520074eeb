/*
 * Shows a list of Fileinfos records as rows, or a single progress row while a background search
 * runs. filterlist marks each record visible or hidden by the filter text. notifyDataSetChanged
 * then rebuilds posTable, which maps each shown row position to an index in items, so filterlist
 * must be followed by a notify before the rows change. getView binds rows through a viewholder,
 * loads missing icons on a background task, and fills tags and detail lines through
 * SetListviewItemDetails according to ltyp. onClick toggles a record's checked or details flag and
 * redraws its row.
 */
package com.TorveZo.Inteks.org;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter is also the click listener that each viewholder registers for its row, its icon and
 * its menu view.
 */
public class ItemsAdapter extends ArrayAdapter<Fileinfos> implements View.OnClickListener
{

	/**
	 * The activity is used for the package manager, resources, the inflater, settings and opening
	 * the context menu.
	 */
	Activity con;
	public List<Fileinfos> items;
	/**
	 * Set once in the constructor; when a debugger is attached, labels are prefixed with their
	 * sort value.
	 */
	private boolean dbg;


	static int colSystem=0xFFFFFF60;
	static int colData=0xFF5555FF;
	/**
	 * Used for the "system+data" location and for the "disabled+runs" status.
	 */
	public static int colSysData = 0xFF9955FF;
	
	/**
	 * Used both for the safe tag and for the description text colour when ApkInfo.safe is
	 * positive; colDontRemove is used the same way when it is negative.
	 */
	public static int colSafe2Rem = 0xFF33FF33;
	public static int colDontRemove = 0xFFFF3333;
	
	/**
	 * Example: 1.5 formats as "1.5MB " and 2.0 as "2MB ", with a trailing space that separates it
	 * from the path that follows.
	 */
	DecimalFormat twoPlaces = new DecimalFormat("0.##MB ");
	/**
	 * Example: 12.34 formats as "12.3M"; used for the size column and the memory prefix.
	 */
	DecimalFormat onePlace = new DecimalFormat("0.#M");
	/**
	 * With no required integer digit, 0.5 formats as ".5mAh".
	 */
	DecimalFormat endPlace = new DecimalFormat("#.###mAh");
	public listType ltyp;
	
	int colOdex=0xFFA0FFA0;
	int colAuto=0xFFFFA0DF;
	int colAutoDis=0xFFA0A0A0;
	int colDalvik=0xFFff8080;
	int colHasLibs=0xFFA0A0A0;
	int colNurInfo=0xFF9999FF;
	
	
	/**
	 * While this task is RUNNING, getCount reports one row and getItem returns progressInfo
	 * instead of list items.
	 */
	public myBaseAsyncTask Searcher;
	
	public sortType aktSortType=sortType.Default;	
	public boolean hideIgnored=true;
	
	Drawable DefIco;
	
	/**
	 * Key is the shown row position and value is the index in items; it is rebuilt only in
	 * notifyDataSetChanged.
	 */
	SparseIntArray posTable=new SparseIntArray();	
	
	/**
	 * progressInfo is created by its field initializer before this body runs, so it can be flagged
	 * as the progress record here.
	 */
	public ItemsAdapter(Activity activity, int textViewResourceId, List<Fileinfos> objects, Drawable DIco, listType TypeOfList) {
		super(activity, textViewResourceId, objects);
		con =activity;
		dbg = Debug.isDebuggerConnected();
		items=objects;
		DefIco=DIco;
		ltyp= TypeOfList;
		progressInfo.IsProgress=true;
		appSettings = new settings(con);
		vi = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * ArrayAdapter.sort orders the list passed to the constructor, which items also refers to, and
	 * then notifies; that notify goes through the override, so posTable is rebuilt. A comparator
	 * exception is only logged.
	 */
	public void sort(sortType newSortTyp)
	{
		aktSortType=newSortTyp;		
		try {
			super.sort(new FileinfosComparer(aktSortType, ltyp));
		} catch (Exception e) {
			myLogger.LogErr("sorter", e);
		}
	}
	
	/**
	 * Example: with visible flags [true, false, true], posTable becomes {0→0, 1→2} and getCount
	 * returns 2. Backup lists also drop records that are not backed up, and app lists drop records
	 * that are not installed.
	 */
	@Override
	public void notifyDataSetChanged() {		
		posTable.clear();
		int count=0;
		for (int idx = 0; idx < items.size(); idx++) {
			Fileinfos thisitem=items.get(idx);
			if(thisitem.visible && (ltyp!=listType.backup || thisitem.IsBackuped() ) &&
					(ltyp!=listType.apps || !thisitem.isNotInstalled()))
			posTable.put(count++ , idx);
		}
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One row is enough during a search because getItem returns progressInfo for every
		// position.
		return isSearching()?1:posTable.size();
	}
	
	@Override
	public Fileinfos getItem(int position) {
		Fileinfos fi=null;
		int positionInItemList=0;
		if(isSearching())
			return progressInfo;
		// The lookup goes through posTable, so position is a shown row and not an index into
		// items.
		try { positionInItemList = posTable.get(position); } catch (Exception e) { myLogger.LogErr("get position in ItemsList is null", e); }
		// If the index is out of range, the error is logged and null is returned; getView then
		// hides the row.
		try { fi=items.get( positionInItemList); } catch (Exception e) { myLogger.LogErr("get Item for realPosition (itemsCount:" + items.size() + " pos:" + positionInItemList + ")", e);}
		return fi;
	}
	
	public boolean isSearching()
	{
		// Only a running task counts; a pending or finished Searcher shows the normal list.
		return Searcher != null &&   Searcher.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * getView reads its Progress fields to draw the progress row.
	 */
	public Fileinfos progressInfo=new Fileinfos();	
	public String filter="";
	
	public void filterlist(String flt)
	{
		// The filter is stored in lower case. Only the visible flags change here, so the caller
		// must notify before the rows update.
		filter=flt.toLowerCase();
		
		for (Fileinfos thisitem : items) {		
			if(Include(thisitem))
				thisitem.visible=true;
			else				
				thisitem.visible=false;
						
		}
	}
	
	/**
	 * The result is cached in parent, so the scan happens once per service. Because the loop does
	 * not break, the last non-service record with a case-insensitively equal package name wins.
	 */
	void GetParent(Fileinfos thisitem)
	{
		if(thisitem.parent!=null)
			return;
		for (Fileinfos it : items) {
			if(!it.isService() && it.packageName.equalsIgnoreCase(thisitem.packageName))
				thisitem.parent=it;
		}
	}
	
	/**
	 * With an empty filter, ignored records stay shown only when they are in both system and data,
	 * or disabled but running; otherwise hideIgnored decides. A service follows its parent's
	 * details flag, so services appear only under an expanded app, while a service without a
	 * parent is always shown.
	 */
	private boolean Include(Fileinfos thisitem)
	{
		boolean b=false;
				
		if(filter.length()==0)
		{
			
			if(thisitem.ignoreThis)
			{
				if(thisitem.IsInSystemAndData() || thisitem.IsDisabledButRunning())
					return true; // dieser shall include	
				if(hideIgnored)
					return false;	
			}
			
			if(thisitem.isService())
			{
				GetParent(thisitem);
				if(thisitem.parent!=null)
					return thisitem.parent.details;
			}
			return true; // dieser shall include
		}
		
		try
		{
			String fltString = filter;			
			boolean oder=false;
			
			// The presence of " or " switches the whole filter to OR mode. Example: "cam or gps"
			// becomes the tokens [cam, gps], and one matching token is enough; "cam gps" without
			// "or" needs both tokens to match.
			if(fltString.toLowerCase().contains(" or "))
			{
				fltString = fltString.toLowerCase().replace(" or ", " ");
				oder=true;				
			}
			
			String[] flts = fltString.split("\\s+");
			
			
			if(oder)
			{
				for (String flt : flts) 			
					if(includeKey(thisitem, flt))
					{
						b = true;
						break;
					}					
			}
			else
			{
				b=true;
				for (String flt : flts) 			
					if(!includeKey(thisitem, flt))
					{
						b=false;
						break;
					}					
			}
				
				
			
		}
		catch (Exception e) {
			// On an exception, whatever b held at that point is returned.
			myLogger.LogErr(""+e.getMessage());
		}
		return b;
	}
	
	/**
	 * A leading "!" or "-" inverts the token's result, so "-runs" keeps records that are not
	 * running. A keyword test passes when the token is a substring of the keyword; for example
	 * "run" matches "runs" and "safe" matches "safe2remove". The location text, such as
	 * "system+data", is matched the other way round, so "data" matches it.
	 */
	boolean includeKey(Fileinfos thisitem, String flt)
	{
		boolean b=false;
		
		boolean not=false;
		if(flt.startsWith("!") || flt.startsWith("-"))
		{
			not=true;	
			flt=flt.substring(1);
		}
		
		String test=thisitem.FullTextSearch();
		
		if(test.contains(flt))
			b=true;
		else if(thisitem.ApkInfo!=null && thisitem.ApkInfo.apkdesc && "apkdesc".contains(flt))
			b=true;
		else if(thisitem.ApkInfo!=null && thisitem.ApkInfo.safe==1 && "safe2remove".contains(flt))
			b=true;
		else if(thisitem.ignoreThis && "ignore".contains(flt))
			b=true;
		else if(thisitem.isRunning() && "runs".contains(flt))
			b=true;
		else if(thisitem.hasAuto!=0 && "auto".contains(flt))
			b=true;
		else if(thisitem.hasLibs && "libs".contains(flt))
			b=true;	
		else if(getLocation(thisitem).text.contains(flt))
			b=true;
		else if(thisitem.IsBackuped() && "backup".contains(flt))
			b=true;
		else if(thisitem.IsOdex() && "odex".contains(flt))
			b=true;		
		
		
				
		// Negation is applied after all keyword tests, so it inverts the combined match.
		if(not)
			if(!b)
				b = true;
			else
				b = false;
		
		return b;
	}
	
	
	/**
	 * Corners get a radius of 5. The ClipDrawable is anchored left and clips horizontally, so the
	 * coloured fill widens with the progress level; the background is the platform's horizontal
	 * progress drawable.
	 */
	void setProgressbarColor(ProgressBar p, int col)
	{
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] {5, 5, 5, 5, 5, 5, 5, 5}, null, null));
		pgDrawable.getPaint().setColor(col);
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		p.setProgressDrawable(progress);
		p.setBackgroundDrawable(con.getResources().getDrawable(android.R.drawable.progress_horizontal));
	}

    LayoutInflater vi;	

	
	/**
	 * Caches the row's child views. position and fi record what the row currently shows, so a late
	 * icon load can tell whether the row has been reused. For clicks on the icon, the icon's
	 * direct parent must be the view that carries this holder as its tag.
	 */
	class viewholder
	{
		private ImageView dots;
		public int position;
		private Fileinfos fi;
		public ImageView lvIcon;
		public TextView txLabel;		
		public TextView txFilesize;
		public TextView packageName;
		public TextView pathSystem;
		public TextView pathData;
		public TextView txComment;
		public TextView tagStatus;
		public TextView tagLocation;
		public TextView tagOdex;
		public TextView tagHiber;
		public TextView tagHasLibs;
		public TextView tagAuto;
		public TextView tagSafe;
		public LinearLayout layStatus;
		public TextView pathOdex;
		public TextView pathDalvik;
		public AsyncTask<Object, Void, Drawable> task;
		
		
		public viewholder(View v)
		{
			lvIcon = (ImageView) v.findViewById(R.id.listviewitemIcon);
			dots = (ImageView)v.findViewById(R.id.menuProbs);
			txLabel = (TextView) v.findViewById(R.id.listviewitemText);												
			txFilesize = (TextView) v.findViewById(R.id.listviewitemSize);			
			packageName = (TextView) v.findViewById(R.id.listviewPackageName);
			pathSystem = (TextView) v.findViewById(R.id.listviewSystemPath);
			pathData = (TextView) v.findViewById(R.id.listviewDataPath);
			txComment = (TextView) v.findViewById(R.id.listviewItemComment);
			tagStatus = (TextView) v.findViewById(R.id.statusRunning);
			tagLocation = (TextView) v.findViewById(R.id.listStatusLocation);
			tagOdex = (TextView) v.findViewById(R.id.listStatusOdex);
			tagHiber = (TextView) v.findViewById(R.id.statusHibernate);
			tagHasLibs = (TextView) v.findViewById(R.id.listStatusLibs);
			tagAuto = (TextView) v.findViewById(R.id.listStatusAuto);
			tagSafe = (TextView) v.findViewById(R.id.listStatusSave2Remove);
			layStatus = (LinearLayout) v.findViewById(R.id.linearLayout3);
			
			pathOdex = (TextView) v.findViewById(R.id.listItemOdex);
			pathDalvik = (TextView) v.findViewById(R.id.listitemDalvik);
			
			
			v.setOnClickListener(ItemsAdapter.this);
			lvIcon.setOnClickListener(ItemsAdapter.this);
			dots.setOnClickListener(ItemsAdapter.this);
		}
	}
	
	
	
	/**
	 * The progress layout and the item layout share the same convertView, so reuse is decided by
	 * looking for a view that exists only in the wanted layout.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		
		View v = convertView;
		
		Fileinfos fileInfo = getItem(position);
				
		
		if(fileInfo!=null && fileInfo.IsProgress)
		{
			if (v == null || v.findViewById(R.id.progressBar2) == null) {                
                v = vi.inflate(R.layout.progressdialog, null);               
            }
			
			ProgressBar pg =  (ProgressBar) v.findViewById(R.id.progressBar2);
			setProgressbarColor(pg, colData);
			pg.setMax(fileInfo.ProgressMax);
			pg.setProgress(fileInfo.ProgressValue);
			
			TextView tv= (TextView) v.findViewById(R.id.messageTx);
			tv.setText(fileInfo.ProgressMsg);
			
			TextView ti= (TextView) v.findViewById(R.id.messageTitle);
			
			// An empty title hides the title view entirely instead of leaving a blank line.
			if(fileInfo.ProgressTitle.length()==0)
				ti.setVisibility(View.GONE);
			else {
				ti.setVisibility(View.VISIBLE);
				ti.setText(fileInfo.ProgressTitle);
			}
				
			
			return v;
		}
		
		viewholder h;
		// A view without the item icon, such as a recycled progress row, is inflated again and
		// gets a new holder.
		if ( v == null || v.findViewById(R.id.listviewitemIcon)==null)
		{                
            v = vi.inflate(R.layout.listviewitem, null);
            h = new viewholder(v);
            v.setTag(h);            
        }
		else
		{
			h=(viewholder)v.getTag();
		}
		
		
		if(fileInfo != null)
		{
			v.setVisibility(View.VISIBLE);
			h.fi=fileInfo;
			h.position=position;
			
			// A reused row may still have a load running for its previous record. Cancelling it
			// means AsyncTask does not call onPostExecute for it.
			if(h.task!=null && h.task.getStatus()==AsyncTask.Status.RUNNING)
				h.task.cancel(true);
			
			// Once a load has been accepted, the icon is cached in fi.Icon, so later binds draw it
			// without another task.
			if(h.fi.Icon==null)
			{
				// loads the icon in the background; the result is only shown if the row still shows the same position
				h.task=new AsyncTask<Object, Void, Drawable>()
				{
					private viewholder h;
					private Integer p;

					// Tries in order: the installed package's icon, then the icon from the
					// backed-up APK, then a png named after the package in the backup folder, and
					// finally DefIco. An unreadable archive also ends at DefIco.
					Drawable getPic(viewholder h, Integer p)
					{	
						Drawable applicationIcon;
						try {
							applicationIcon = con.getPackageManager().getApplicationIcon(h.fi.packageName);
							
							if(applicationIcon!=null)
								return applicationIcon;
						}
						catch (Exception e) {
						}
						
						
						try
						{
					        	if(h.fi.hasApkBackup)
					        	{
					        		FileSize apk = IO.getBackupedApkFile(h.fi);
					    			String ApkFullPath = apk.realPath();
					    			PackageInfo Pi= con.getPackageManager().getPackageArchiveInfo(ApkFullPath, PackageManager.GET_ACTIVITIES);
					    			if (Pi!=null) {
					    			    // The PackageManager needs both source paths to point at
					    			    // the archive before it can load resources from an
					    			    // uninstalled APK.
					    			    Pi.applicationInfo.sourceDir = ApkFullPath;
					    			    Pi.applicationInfo.publicSourceDir = ApkFullPath;
		
					    				return con.getPackageManager().getApplicationIcon(Pi.applicationInfo);
					    			}			    				
					        	}
					        	else
					        	{
					        		if(h.fi.BackupPath==null)
					        			return DefIco;
					        		
					        		String png= h.fi.BackupPath.fullFileName()+"/" + h.fi.packageName + ".png";
					        		
					        		if(new File(png).exists())
					        			return BitmapDrawable.createFromPath(png);
					        	}
						}
						catch (Exception e) {
							myLogger.LogErr("get backup apk icon", e);
						}
							return DefIco;						
					}
					
					@Override
					protected Drawable doInBackground(Object... params)
					{
						// Low priority keeps icon decoding from competing with the UI thread while
						// the list scrolls.
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						this.h=(viewholder)params[0];
						p= (Integer)params[1];

		        		return getPic(h,p);
					}
					
					@Override
					protected void onPostExecute(Drawable result)
					{
						super.onPostExecute(result);
						
						try {
		        			// Example: the row was bound to position 3 when the task started, then
		        			// recycled to position 10. h.position is 10 and p is 3, so the icon is
		        			// dropped and not cached, and the next bind of position 3 loads it
		        			// again.
		        			if(h.position==p)
		        			{
				        		h.fi.Icon=result;			            			
		            			h.lvIcon.setImageDrawable(result);
		        			}
		        			else
		        				myLogger.LogInfo("wrong position");
		        		} catch (Exception e) {
		        			myLogger.LogErr("draw icon", e);
		        		}
						
					}
					
				};
				
				// The position is boxed to the Integer that doInBackground reads as params[1].
				h.task.execute(h,position );
			}
			else
				h.lvIcon.setImageDrawable(h.fi.Icon);
			
			
			
			SetListviewItemDetails(h);
		}
		else
		{
			// A null record leaves the view in place but hides it.
			v.setVisibility( View.GONE);
		}
		
		return v;
	}

	
	public class textNcolor
	{
		public String text;
		public int color;
		public textNcolor(String aText, int aColor) {
			text=aText;
			color=aColor;
		}
	}
	
	/**
	 * Checks run in order: system+data first, where the colour becomes colData only if the record
	 * has libs and the ignore-lib-sys-apps setting is on; then system, data, sdcard, and otherwise
	 * "not installed". A leading ">" marks a symlinked path. includeKey also matches filter tokens
	 * against this text.
	 */
	textNcolor getLocation(Fileinfos fi)
	{
		return	fi.IsInSystem() && fi.IsInData() ? new textNcolor("system+data" , fi.hasLibs && appSettings.getIgnoreLibSysApps() ?colData:colSysData):
			fi.IsInSystem() ?
				 (fi.SystemPath.isSymLink() ? new textNcolor(">system", colSystem) : new textNcolor("system", colSystem)) :				
				fi.IsInData() ?
						 (fi.DataPath.isSymLink() ? new textNcolor(">data", colData) : new textNcolor("data", colData)) :
				
							 fi.IsOnSdcard() ? new textNcolor("sdcard" , colData):new textNcolor("not installed" , Color.WHITE);
	}
	
	
	void SetListviewItemDetails(viewholder h)
	{		    	
		// The label colour is chosen by priority: service, then backed up, then running, then
		// frozen or disabled, and light gray otherwise.
		int LabelColor=Color.LTGRAY;
		
		if(h.fi.isService())
			LabelColor=Color.CYAN;
		else if(h.fi.IsBackuped())
			LabelColor=0xFFCCFFCC;						
		else if(h.fi.isRunning())
			LabelColor=Color.WHITE;						
		else if(h.fi.isFrozenOrDisabled())
			LabelColor=0xFFBBDDFF;
		
		
		
		// A checked record gets a fixed character and a space in front of its label.
		String listLabel = (h.fi.checked ? (char)0x2714+" " :"")+(dbg ?  FileinfosComparer.sortItemValue( h.fi)+"": "") +h.fi.label;
		
		// The label is bold when the record is checked, or running outside the tasks list;
		// services use size 14 instead of 16.
		ShowText(h.txLabel,listLabel,LabelColor,(h.fi.isRunning() && ltyp != listType.tasks) || h.fi.checked, h.fi.isService() ? 14: 16);
		
		if(ltyp==listType.backup)
		{
			String backuptext="backup";
			
			// Example: a record with only an APK backup is tagged "backup apk"; a record with
			// neither backup part gets "backup remember".
			if(h.fi.hasApkBackup && h.fi.hasDataBackup)
				backuptext+=" apk+data";
			else if(h.fi.hasApkBackup)
				backuptext+=" apk";
			else if(h.fi.hasDataBackup)
				backuptext+=" data";
			else
				backuptext+=" remember";
			
			if(h.fi.isNotInstalled())
				
				ShowText(h.tagStatus, "not installed", Color.WHITE);
			else
				Hide(h.tagStatus);
			ShowText(h.tagLocation, backuptext, colData);
			Hide(h.tagAuto);
			Hide(h.tagOdex);
			Hide(h.tagHiber);
			Hide(h.tagHasLibs);
			
			Hide(h.tagSafe);
		}
		else if(ltyp==listType.apps || ltyp==listType.frozen || ltyp==listType.tasks)
		{
			// The status tag uses the first state that applies: ignored, moved, renamed (shown as
			// "frozen"), disabled but running, disabled, and then running or installation state.
			if(h.fi.ignoreThis)
				ShowText(h.tagStatus, "ignored", 0xFF757575);
			else if(h.fi.moved)
				ShowText(h.tagStatus, "moved", 0xFF757575);						
			else if(h.fi.isRenamed())
				ShowText(h.tagStatus, "frozen", 0xFF7799FF);			
			else if(h.fi.IsDisabledButRunning())
				ShowText(h.tagStatus, "disabled+runs", colSysData);
			else if(h.fi.isDisabled)
				ShowText(h.tagStatus, "disabled", 0xFF7799FF);
			else
			{
				if(h.fi.isRunning())
					if(h.fi.CpuUsage>0 || h.fi.CpuMAh>0)
					{
						String runs = "";
						if(h.fi.CpuUsage>0 )
							runs= h.fi.CpuUsage+"%";
						
						// Battery and wakelock figures are shown only for items without a parent
						// app. Example: CpuUsage 3, CpuMAh 0.5 and 2500 ms of wakelock give "3%
						// .5mAh 2sec". Wakelocks under a second are omitted, and seconds are
						// truncated.
						if(h.fi.parent==null)
							if(h.fi.CpuMAh>0)
								runs+=" "+endPlace.format(h.fi.CpuMAh);
							
						if(h.fi.parent==null)
							if(h.fi.WakeLockInMs()>999)
								runs+=" "+(int)(h.fi.WakeLockInMs()/1000f)+"sec";
						
						ShowText(h.tagStatus, runs, Color.WHITE);
					}
					else
						ShowText(h.tagStatus, "runs", Color.WHITE);
				else if(h.fi.isNotInstalled())
					ShowText(h.tagStatus, "not installed", Color.WHITE);
				else if(h.fi.CpuMAh>0)
					ShowText(h.tagStatus,  endPlace.format(h.fi.CpuMAh), 0xFF7799FF);
				else
					Hide(h.tagStatus);
			}
			
			ShowText(h.tagLocation, getLocation(h.fi) );
			
			
			// A positive hasAuto uses colAuto and a negative one uses the grey colAutoDis.
			if(h.fi.hasAuto!=0)
				ShowText(h.tagAuto, "auto", h.fi.hasAuto>0 ? colAuto: colAutoDis);
			else
				Hide(h.tagAuto);
			
			if(h.fi.isHibernated)
				ShowText(h.tagHiber, "hibernate", colOdex);
			else
				Hide(h.tagHiber);
			
			if(h.fi.IsOdex())
				ShowText(h.tagOdex, "odex", colOdex);
			else
				Hide(h.tagOdex);
			
			if(h.fi.hasLibs)
				ShowText(h.tagHasLibs, "libs", colHasLibs);
			else
				Hide(h.tagHasLibs);
			// A service's tag says "disable" where an app's says "remove"; a safe value of 0 shows
			// "info".
			if(h.fi.ApkInfo!=null)
			{						
				if(h.fi.ApkInfo.safe>0)
				{
					if(h.fi.isService())
						ShowText(h.tagSafe, "safe2disable", colSafe2Rem);
					else
						ShowText(h.tagSafe, "safe2remove", colSafe2Rem);
				}
				else if(h.fi.ApkInfo.safe<0)
				{
					if(h.fi.isService())
						ShowText(h.tagSafe, "dontDisable", colDontRemove);
					else
						ShowText(h.tagSafe, "dontRemove", colDontRemove);
				}
				else if(h.fi.ApkInfo.safe==0)
					ShowText(h.tagSafe, "info", colNurInfo);					
			}
			else
				Hide(h.tagSafe);
			
		}
		else
		{			
			// Other list types, such as cleanup, show the package name in the status tag and hide
			// every other tag.
			ShowText(h.tagStatus, h.fi.packageName, Color.WHITE);
			Hide(h.tagLocation);
			Hide(h.tagAuto);
			
			Hide(h.tagOdex);
			Hide(h.tagHiber);
			Hide(h.tagHasLibs);
			
			Hide(h.tagSafe);
		}
		
		// Example: 12.34 shows as "12.3M". Tasks show memory, backups show backup size, and every
		// other list shows installed size.
		if(ltyp==listType.tasks)
			h.txFilesize.setText(onePlace.format(h.fi.MemoryMB));
		else if(ltyp==listType.backup)
			h.txFilesize.setText(onePlace.format(h.fi.BackupSizeMB()));
		else
			h.txFilesize.setText(onePlace.format(h.fi.SizeMB()));
				
		if(h.fi.details)
    	{    		    		
    		if(h.fi.packageName==null)
    		{
    			Hide( h.packageName );
    		}
    		else
    		{
    			// Memory below 0.001 MB is left out, and the line is drawn light gray instead of
    			// white.
    			if(h.fi.MemoryMB>=0.001)
    				ShowText(h.packageName, onePlace.format(h.fi.MemoryMB)+h.fi.packageName +" "+h.fi.UID,Color.WHITE);
    			else
    				ShowText(h.packageName, h.fi.packageName +" "+h.fi.UID,Color.LTGRAY);
    		}
    		
    		// Each cleanup file path goes on its own line; trim removes the final newline.
    		if(ltyp==listType.cleanup)
    		{
    			String Cleanupfiles="";
    			for (FileSize file : h.fi.CleanupFileList) 
    				Cleanupfiles+=file.realPath()+"\n";
    			ShowText(h.pathSystem, Cleanupfiles.trim(), colSystem);
    			
    			Hide( h.packageName );
    			Hide( h.pathData );
    			Hide( h.pathOdex );
    			Hide( h.tagHasLibs );
    			Hide( h.pathDalvik);
    			Hide( h.txComment );
    		}
    		else if( ltyp==listType.backup )
    		{
    			ShowText(h.pathData, h.fi.BackupPath.fullFileName(), colData);
    			String backupFiles="";
    			
    			if(h.fi.hasDataBackup)
    			{
    				FileSize dd = IO.GetBackupDataData(h.fi);
    				backupFiles+=twoPlaces.format(dd.sizeMB()) + dd.FilenameOnly() + "\n";    			
    			}
    			
    			if(h.fi.hasApkBackup)
    			{
    				FileSize ap = IO.getBackupedApkFile(h.fi);
    				
    				
    				// The version name is appended to the package line that was just set above, so
    				// that line must be written before this point.
    				PackageInfo Pi = con.getPackageManager().getPackageArchiveInfo( ap.fullFileName(), PackageManager.GET_ACTIVITIES);
    				if(Pi!=null)
    					h.packageName.setText(h.packageName.getText()+" "+ Pi.versionName);
    				
    				backupFiles+=twoPlaces.format(ap.sizeMB())+ ap.FilenameOnly() + "\n";
    			}
    			    			
    			ShowText(h.pathSystem, backupFiles.trim(), colSystem );
    			Hide( h.pathOdex );
    			Hide( h.tagHasLibs );
    			Hide( h.pathDalvik);
    			Hide( h.txComment );
    		}
    		else if(ltyp==listType.tasks)
    		{
    			String classfiles="";
    			if(h.fi.IsInData())
    				classfiles+=h.fi.DataPath.Display()+"\n";
    			
    			if(h.fi.IsInSystem())
    				classfiles+=h.fi.SystemPath.Display()+"\n";
    			
    			if(h.fi.isService())
    				classfiles+=h.fi.ServiceName +"\n";
    			else
    			{
    				if(h.fi.WakeLockInMs()>0)
    				{
    					classfiles+="Total Wakelocktime: "+h.fi.wakelocks.DauerInMsAllStr()+"\n";
    					for (dumpsysParser.WakeLockName wl : h.fi.wakelocks.wakeLocks) {
    						classfiles+=wl.DauerInMsStr()+wl.Name+"\n";
						}    					
    				}
    			}
    			ShowText(h.pathSystem, classfiles.trim(), colSystem );
    		}
    			
    		else
    		{
    			
    			if(h.fi.IsInSystem())    				
    				ShowText(h.pathSystem, twoPlaces.format(h.fi.SystemPath.sizeMB())+h.fi.SystemPath.Display(), colSystem);
    			else
    				Hide( h.pathSystem ); 

    			if(h.fi.IsInData())
    				ShowText(h.pathData, twoPlaces.format(h.fi.DataPath.sizeMB())+h.fi.DataPath.Display(), colData);
    			else if (h.fi.IsOnSdcard())
    				ShowText(h.pathData, twoPlaces.format(h.fi.SdcardPath.sizeMB())+h.fi.SdcardPath.fullFileName(), colData);
    			else
    				Hide( h.pathData ); 				
    				

    			if(h.fi.IsOdex())
    			{
    				ShowText(h.pathOdex, twoPlaces.format(h.fi.OdexFile.sizeMB())+h.fi.OdexFile.Display(), colOdex);
    			}
    			else
    				Hide( h.pathOdex );

    			if(h.fi.IsDalvik())
    				ShowText(h.pathDalvik, twoPlaces.format(h.fi.DalvikFile.sizeMB())+h.fi.DalvikFile.Display(), colDalvik);
    			else
    				Hide( h.pathDalvik);
    			
    		}
    		
    			// Only app, frozen and task lists show the description line; its colour follows
    			// ApkInfo.safe the same way as the safe tag.
    			if (ltyp==listType.tasks || ltyp==listType.apps || ltyp==listType.frozen)
    			{
    			
    			if(h.fi.ApkInfo!=null)
    			{ 
    				if(h.fi.ApkDecr().length()>0 )
    				{
    					int TextColor = colNurInfo;
		    			if(h.fi.ApkInfo.safe>0)
		    				TextColor= colSafe2Rem;
		    			else if(h.fi.ApkInfo.safe<0)
		    				TextColor= colDontRemove;
		    			
		    			String appDescription=h.fi.ApkDecr();
		    			
		    			if(h.fi.ApkInfo.safeToOdex < 0)
		    				appDescription+=" (dontOdex!)";
		    			
    					ShowText(h.txComment, appDescription , TextColor);
    				}
    				else
    					Hide( h.txComment );
    			}
    			else
    				Hide( h.txComment );
    			}
    	}
    	else
    	{
    		// Collapsing hides every detail line, so a recycled row shows no leftover details.
    		Hide( h.pathOdex );
    		Hide( h.txComment );
			Hide( h.pathSystem );
			Hide( h.packageName );
			Hide( h.pathData );
			Hide( h.pathDalvik );

    	}
    	
	}
		
	
	/**
	 * Visibility is set only when it actually changes.
	 */
	private void Hide(View TxV)
	{
		if(TxV.getVisibility()!=View.GONE)
			TxV.setVisibility(View.GONE);
	}
	
	/**
	 * The overloads chain together: the size variant sets size, then bold, then colour with
	 * trimmed text, then visibility and text. Only the variants that take a colour trim the text.
	 */
	private void ShowText(TextView TxV, String Text)
	{				
		if(TxV.getVisibility()!=View.VISIBLE)
			TxV.setVisibility(View.VISIBLE);												

		TxV.setText(Text);
	}
	
	private void ShowText(TextView TxV, textNcolor m)
	{				
		ShowText(TxV, m.text );
		TxV.setTextColor(m.color);
	}
	
	private void ShowText(TextView TxV, String Text, int Color)
	{				
		ShowText(TxV, Text.trim() ); 
		TxV.setTextColor(Color);		
	}
	
	private void ShowText(TextView TxV, String Text, int Color, boolean bold, int size)
	{		
		TxV.setTextSize(size);
		ShowText(TxV, Text, Color, bold);
	}
	
	private void ShowText(TextView TxV, String Text, int Color, boolean bold)
	{		
		ShowText(TxV, Text, Color);
		if(bold)
			TxV.setTypeface(Typeface.DEFAULT_BOLD);
		else
			TxV.setTypeface(Typeface.DEFAULT);
	}
	
	
	
	
	/**
	 * In backup lists only backed-up records are unchecked. Hidden records are unchecked too,
	 * unlike CheckAll, which checks only visible ones.
	 */
	public void UncheckAll()
	{
		for (Fileinfos fi : items) {
			if(ltyp==listType.backup)
			{
				if(fi.IsBackuped())
					fi.checked=false;
			}
			else
				fi.checked=false;
		}
		notifyDataSetChanged();
	}
	
	public void CheckAll()
	{
		for (Fileinfos fi : items) {
			if(fi.visible)
				if(ltyp==listType.backup)
				{
					if(fi.IsBackuped())
						fi.checked=true;
				}
				else
					fi.checked=true;
		}
		notifyDataSetChanged();
	}
		
	
	ArrayList<Fileinfos> SelectedFileItems=new ArrayList<Fileinfos>();
	/**
	 * The same list instance is cleared and refilled on every call. It holds checked, visible
	 * records that have no cleanup task.
	 */
	public List<Fileinfos> GetSelectedFileItems()
	{
		SelectedFileItems.clear();			
		for (Fileinfos fi : items)
			if(fi.checked && fi.cleanuptask==0 && fi.visible)
				SelectedFileItems.add(fi);		
		
		return SelectedFileItems;
	}
	
	ArrayList<Fileinfos> SelectedCleanupItems=new ArrayList<Fileinfos>();
	/**
	 * Holds checked records with a cleanup task that are not ignored, whether visible or not; it
	 * is also reused between calls.
	 */
	public List<Fileinfos> GetSelectedCleanupItems()
	{
		SelectedCleanupItems.clear();				
		
		for (Fileinfos fi : items)
			if(fi.checked && fi.cleanuptask>0 && !fi.ignoreThis)
				SelectedCleanupItems.add(fi);
		
		return SelectedCleanupItems;
	}
	
	
	@Override
	public void onClick(View v) {
		viewholder h;
		try
		{			
			
			// The menu view only opens the context menu; its details are redrawn only if the view
			// carries a viewholder tag.
			if(v.getId()==R.id.menuProbs)
			{
				h=(viewholder)v.getTag();
				
				con.openContextMenu(v);
			}
			else if(v.getId()==R.id.listviewitemIcon)
			{				
				View parent= (View) v.getParent();
				h=(viewholder) parent.getTag();
				if(!h.fi.visible)
					return;
				// A click on the icon toggles selection but does not renotify, so only this row is
				// redrawn.
				h.fi.checked = !h.fi.checked;
			}
			else
			{
				h=(viewholder)v.getTag();
				
				// A click on the row body toggles details; in the tasks list it also shows or
				// hides the app's services.
				h.fi.details= !h.fi.details;
				
				if(ltyp==listType.tasks)
					toggleServices(h.fi);
			}
			
			if(h!=null)					
				SetListviewItemDetails(h);				
		}
		catch (Exception e) {
			myLogger.LogErr(""+e.getMessage());
		}
		
	}
	
	
	
	/**
	 * Services with a case-insensitively equal package name take the app's details flag as their
	 * visible flag. The notify then rebuilds posTable, so they appear right under the expanded app
	 * or disappear.
	 */
	private void toggleServices(Fileinfos fi) {
		
		if(fi.isService())
			return;

		for (Fileinfos it : items) {
			if(it.isService() && it.packageName.equalsIgnoreCase(fi.packageName) )
			{
				it.visible=fi.details;
			}
		}
		notifyDataSetChanged();
	}


	static HashMap<String, Drawable> pics = new HashMap<String, Drawable>();
	/**
	 * Created in the constructor; getLocation reads the ignore-lib-sys-apps setting from it.
	 */
	settings appSettings;

}
