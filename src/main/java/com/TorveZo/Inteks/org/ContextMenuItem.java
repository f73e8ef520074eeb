/*
 * A node of the context-menu tree: a string resource id, optional custom text, and child entries
 * that make it a submenu. It travels to the menu screen as a Parcelable; the parent link is not
 * written, so unparcelled items have no parent and skip that duplicate check. insert keeps string
 * ids unique across the parent's tree and the node's own children, and addr adds the root-only
 * rule through the creator's static flag.
 */
package com.TorveZo.Inteks.org;

import android.os.Parcel;
import android.os.Parcelable;

import com.Elvazo.Inteks.org.myLogger;

import java.util.ArrayList;

public class ContextMenuItem  implements Parcelable {
	public String menuText;
	public int menuStringId;
	public int sortIndex;
	/**
	 * Holds the child count after each insert, so any value above zero marks a submenu and tells
	 * the parcel code whether children follow.
	 */
	public int isSubMenu;
	ContextMenuItem topMenu;// kein parcelable;
	public ArrayList<ContextMenuItem> submenuStringIds =new ArrayList<ContextMenuItem>();
	public ContextMenuItem(int stringMenuID) { this.menuText=""; this.menuStringId=stringMenuID; }
	public ContextMenuItem(int stringMenuID,ContextMenuItem topmenu) { this.topMenu=topmenu; this.menuText=""; this.menuStringId=stringMenuID; }
	public ContextMenuItem(int stringMenuID,String text) { this.menuText=text; this.menuStringId=stringMenuID; }
    public ContextMenuItem(Parcel in) {
    	menuText= in.readString(); 
    	menuStringId = in.readInt();
    	sortIndex= in.readInt();
    	isSubMenu = in.readInt();
    	// Children are read only when the count is positive, which matches what writeToParcel
    	// writes.
    	if (isSubMenu>0) 
    		submenuStringIds = in.createTypedArrayList(ContextMenuItem.CREATOR);
    }
    boolean isSubMenu() { return isSubMenu>0; }
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(menuText);
    	out.writeInt(menuStringId);
    	out.writeInt(sortIndex);
    	out.writeInt(isSubMenu);
    	if (isSubMenu()) out.writeTypedArray(submenuStringIds.toArray(new ContextMenuItem[submenuStringIds.size()]), 1); 
	}
	@Override
	public int describeContents() { return 0; }
	public static final Parcelable.Creator<ContextMenuItem> CREATOR = new Parcelable.Creator<ContextMenuItem>() { 
		@Override
		public ContextMenuItem createFromParcel(Parcel in) { return new ContextMenuItem(in); } 
		@Override
		public ContextMenuItem[] newArray(int size) { return new ContextMenuItem[size];	} 
	};
	public boolean Contains(ContextMenuItem thisItem) {
		// A submenu matches only through its descendants; its own id is not compared.
		if (isSubMenu()) {
			for (ContextMenuItem menuItem:submenuStringIds) {
				if (menuItem.Contains(thisItem)) {
					myLogger.LogInfo("menu doppelt - skip");
					return true;
				}
			}
			return false;
		} else {
			if (thisItem.menuStringId==menuStringId) {
				myLogger.LogInfo("menu doppelt - skip");
				return true;
			}
			return false;
		}

	}
	/**
	 * Returns null and adds nothing when root access is off.
	 */
	public ContextMenuItem addr(ContextMenuItem newMn) {//nur root
		if (!ContextMenuCreater.rootAccessOK) return null;
		return insert(-1, newMn);
	}
	public ContextMenuItem addn(ContextMenuItem newMn) {//non root
		return insert(-1, newMn); 
	}
	public ContextMenuItem insert(int index, ContextMenuItem newMn) {
		// A rejected entry returns null; for example, adding id 5 twice to the same node keeps the
		// first entry and returns null for the second.
		if (topMenu!=null && topMenu.Contains(newMn)) return null;
		for (ContextMenuItem menuItem:submenuStringIds) {
			if (menuItem.menuStringId==newMn.menuStringId) return null;
		}
		if (index>=0) submenuStringIds.add(index,newMn);
		else 
			 submenuStringIds.add(newMn);
		isSubMenu=submenuStringIds.size();
		// The link is set only on accepted entries, so a later insert into this child checks the
		// duplicate rule against this node's tree.
		newMn.topMenu=this;
		return newMn;
	}

}
