/*
 * Shows a menu tree received as parcelled items and returns the chosen entry's string id to the
 * caller as the result code. onResume reads the items and the header from the launching intent and
 * lists the top-level entries. Tapping a submenu swaps the list to that submenu's children, and
 * back returns to the top level. Tapping a plain entry ends the activity with its id, and with the
 * entry's text in the intent, while a pause ends it as cancelled.
 */
package com.TorveZo.Inteks.org;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.Elvazo.Inteks.org.root;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextMenuView extends Activity implements AdapterView.OnItemClickListener {
    ListView profSpinner;
    SimpleAdapter adapter;
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    TextView txthreshold;
    ArrayList<ContextMenuItem> menuitems;
    SharedPreferences myPreferences;
    root rootHelper;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       rootHelper=new root(this);
       setContentView(R.layout.mycontextmenuselect);
       profSpinner=(ListView)findViewById(R.id.proflistView);
       adapter = new SimpleAdapter(this,data,R.layout.my_context_menu_list,
    		     new String[]{"text","subtext"},
    		     new int[]{android.R.id.text1,android.R.id.text2});
       profSpinner.setAdapter(adapter);
       profSpinner.setOnItemClickListener(this);
    
    }
    String Header;
    @Override
    protected void onResume() {
    	super.onResume();
    	// Without the menuitems extra the list stays empty.
    	if (getIntent().hasExtra("menuitems")) {
    		menuitems=getIntent().getParcelableArrayListExtra("menuitems");
    		Header=getIntent().getStringExtra("header");
    		TextView heder=(TextView)findViewById(R.id.menuheader);
    		heder.setText(Header);
            CreateContextMenu();
		}
    }
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause ends the menu as cancelled, so it is never left open in the background.
		setResult(RESULT_CANCELED);
		finish();
	}
    /**
     * Each row keeps its string id as text under menuid, so a click can map the row back to its
     * entry.
     */
    void profAdapterADD(final int profStringID,String text) {
        Map<String, String> temp = new HashMap<String, String>(3);
        temp.put("text", text);
        temp.put("subtext", "");
        temp.put("menuid", "" + profStringID);
        data.add(temp);
    }
    void profAdapterADD(final int profStringID) {
    	String menutext=getMenuText(profStringID);
    	profAdapterADD(profStringID,menutext);
    }
	/**
	 * Searches the top-level entries and one level of submenu. Custom text wins over the resource
	 * string, as for the vendor entries whose text names the real destination path. Ids not found
	 * fall back to the resource string.
	 */
	String getMenuText(int menuid) {
		for (ContextMenuItem menuItem:menuitems) {
			if (menuItem.isSubMenu()) {
				for (ContextMenuItem submenuItem:menuItem.submenuStringIds) {
					if (submenuItem.menuStringId==menuid) return submenuItem.menuText.length()>0?submenuItem.menuText:getString(menuid);
				}
			}
			if (menuItem.menuStringId==menuid) return menuItem.menuText.length()>0?menuItem.menuText:getString(menuid);
		}
		return getString(menuid);
	}
   

    private void CreateContextMenu() {
    	data.clear();
    	for (ContextMenuItem menuItem:menuitems) {
    		// Plain entries are always listed, and submenus only when they have children; && binds
    		// tighter than ||.
    		if (!menuItem.isSubMenu() || menuItem.submenuStringIds!=null && menuItem.submenuStringIds.size() >0) 
    				profAdapterADD(menuItem.menuStringId);
    	}
		adapter.notifyDataSetChanged();
    	inSubmenu=false;
    }
    boolean inSubmenu=false; 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back inside a submenu redraws the top level instead of closing the screen.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        if (inSubmenu) {
        	CreateContextMenu();
            return true;
        }
      }
      return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long l) {
		if (a==profSpinner) {
			String menuididtext=data.get(position).get("menuid");
			// The row's id is parsed back from the string stored by profAdapterADD.
			int menuid=Integer.parseInt(menuididtext);
			Intent in=getIntent();
			in.putExtra("text", data.get(position).get("text"));
			for (ContextMenuItem menuItem:menuitems) {
				// Only top-level submenus with children open in place; any other row is returned
				// as a choice.
				if (menuItem.menuStringId==menuid && menuItem.isSubMenu() && menuItem.submenuStringIds.size()>0) {
					data.clear();
					for (ContextMenuItem submenuItem:menuItem.submenuStringIds) {
						profAdapterADD(submenuItem.menuStringId);
					}
					adapter.notifyDataSetChanged();
					inSubmenu=true;
					return;
				}
			}
			// The string id itself becomes the result code, and the intent carries the row text
			// under text.
			setResult(menuid,in);
			finish();
		}
	}


	
}
