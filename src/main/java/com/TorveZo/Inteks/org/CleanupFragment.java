/*
 * Shows one page of items in a ListView, using the adapter the host activity gives for the page
 * number parsed from the fragment tag. Pull-to-refresh hands the work to the activity's onRefresh,
 * and the spinner follows the isRefreshing flag through setRefr. A long press builds a context
 * menu for the selected items and opens ContextMenuView for a result. The selection goes through
 * the static selectedItemsBag, keyed by the list's hash, and comes back in onActivityResult. There
 * it is passed to ContextmenuWorker.doContext and then dropped from the bag.
 */
package com.TorveZo.Inteks.org;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.su;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Shows one page of result items as a list with pull-to-refresh and a context menu
public class CleanupFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	//Results
	ListView items;
	/**
	 * The layout is cached, so a recreated view reuses the same inflated tree instead of inflating
	 * again.
	 */
	View listLayout;
	SwipeRefreshLayout mSwipeRefreshLayout;
	private root rootShell;
	/**
	 * Wanted spinner state, kept apart from the widget so it can be applied once a view exists.
	 */
	boolean isRefreshing;
	ProgressDialog searchAppProgress;
	boolean withHaptic;

	myViewPagerAct parent;
	
	public CleanupFragment() {
	}

		@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	if (listLayout == null) {
			listLayout = inflater.inflate(R.layout.itemslist, container, false);

			items = (ListView)listLayout.findViewById(R.id.itemsList);

			mSwipeRefreshLayout = (SwipeRefreshLayout)listLayout.findViewById(R.id.swipe_refresh_layout);
	        mSwipeRefreshLayout.setOnRefreshListener(this);
	        mSwipeRefreshLayout.setColorSchemeColors(ItemsAdapter.colSafe2Rem, ItemsAdapter.colDontRemove,ItemsAdapter.colSystem,ItemsAdapter.colData);
	        mSwipeRefreshLayout.setProgressBackgroundColor(R.color.dark);
			// Posting runs setRefr after onCreateView has returned, when getView() gives this
			// layout, so a refresh state set earlier is shown.
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					setRefr();
				}
			});
		}
		return listLayout;
	}

	@Override
	public void onRefresh() {
		// parent is only set in onActivityCreated, so a swipe before that does nothing.
		if (parent != null){
			startRefreshing();
			parent.onRefresh();
		}
	}

	public void startRefreshing(){
		isRefreshing = true;
		setRefr();
	}
	public void stopRefreshing(){
		isRefreshing = false;
		setRefr();
	}
	private void setRefr(){
		View thisView = this.getView();
		if(thisView!=null){
			// The swipe layout is looked up in the current view, not taken from the field.
			SwipeRefreshLayout curSwipeRefresh = (SwipeRefreshLayout)thisView.findViewById(R.id.swipe_refresh_layout);
			if(curSwipeRefresh!=null)
				curSwipeRefresh.setRefreshing(isRefreshing);
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host activity must be a myViewPagerAct, or this cast throws.
		parent = (myViewPagerAct)getActivity();
		rootShell = new root(parent);
		int val = android.provider.Settings.System.getInt(parent.getContentResolver(),android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		// Any non-zero system setting counts as haptics enabled.
		withHaptic = val == 0 ? false : true;
		String tag = getTag();
		int pos=0;
		try {
			// A tag ending in ":3" gives page 3. A null tag or an unparsable suffix is caught and
			// logged, and pos stays 0, so the first page's adapter is used.
			pos = Integer.parseInt(tag.substring(tag.lastIndexOf(":") + 1));
		} catch (Exception e) {
			myLogger.LogErr("parse tab page",e);
		}
		items.setAdapter(parent.GetAdapterForPage(pos));
		
		items.setLongClickable(true);
		registerForContextMenu(items);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void  onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {		
		
		long startmenu = new Date().getTime();

		ItemsAdapter adpt = (ItemsAdapter)items.getAdapter();
		List<Fileinfos> selectedItems;
		// Cleanup lists and file lists each have their own selection getter.
		if(adpt.ltyp == listType.cleanup ) selectedItems = adpt.GetSelectedCleanupItems();
		else selectedItems = adpt.GetSelectedFileItems();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// With nothing checked, the menu acts only on the pressed row, which stays unchecked. With
		// a selection present, the pressed row is added and marked checked, and the adapter is
		// told to redraw.
		if (selectedItems.size() == 0){
			selectedItems.add(adpt.getItem(info.position));
		}else if(selectedItems.size()>0){
			Fileinfos thisItem = adpt.getItem(info.position);
			if(!thisItem.checked){
				selectedItems.add(thisItem);
				thisItem.checked = true;
				adpt.notifyDataSetChanged();
			}
		}
		// The last argument is true only when root access is OK.
		ContextMenuCreater mcc = new ContextMenuCreater(parent,parent.pm,rootShell, parent.io.s, su._rootAccess == su.r00t.OK);
		if(adpt.ltyp == listType.cleanup ){
			mcc.buildCleanupContextMenu(selectedItems);
		}else	mcc.buildContrextMenu(parent,selectedItems,adpt.ltyp);
		long buildready = new Date().getTime();
		StartContextMenu(mcc.header,mcc.menuitems.submenuStringIds,selectedItems);
		long shown = new Date().getTime();
		String times = "build:"+(buildready-startmenu)+" shown:"+(shown-buildready);
		myLogger.LogInfo(times);
	}

	void StartContextMenu(String header,ArrayList<ContextMenuItem> menuitems, List<Fileinfos> selectedItems){

		if(withHaptic){
			Vibrator v = (Vibrator) parent.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(10);
		}

		Intent intent =new Intent(parent,ContextMenuView.class);
		intent.putParcelableArrayListExtra("menuitems",menuitems);
		// List.hashCode depends on the contents, so two selections with equal items get the same
		// key, and put replaces the earlier entry.
		int hash = selectedItems.hashCode();
		selectedItemsBag.put(hash, selectedItems);
		intent.putExtra("selectedItemsBagIndex", hash);
		// the selection is passed by index into selectedItemsBag, not as parcelable
		intent.putExtra("header", header);
		// The result comes back in onActivityResult, which does not check this request code.
		startActivityForResult(intent, 1);
		parent.contextshown = true;
	}
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		myLogger.LogInfo("menu"+resultCode);
		// Any result other than cancel is taken as the chosen action code and passed on to
		// doContext.
		if(resultCode != Activity.RESULT_CANCELED){
			String text = data.getStringExtra("text");
			int selectedItemsBagIndex = data.getIntExtra("selectedItemsBagIndex", -1);
			// A missing entry, such as key -1 when the extra is absent, leads to no action. The
			// entry is removed after handling, so the bag does not keep old selections.
			if(selectedItemsBag.get(selectedItemsBagIndex)!=null){
				ContextmenuWorker.doContext(this,(ItemsAdapter)items.getAdapter(),resultCode,text,selectedItemsBag.get(selectedItemsBagIndex));
				selectedItemsBag.remove(selectedItemsBagIndex);
			}
		}
    }
   /**
    * Being static, the bag outlives a recreated fragment and is shared by every page.
    */
   static SparseArray<List<Fileinfos>> selectedItemsBag = new SparseArray<List<Fileinfos>>();
}
