/*
 * Builds the tree of context-menu entries for one or more selected apps, backups or cleanup items,
 * and picks each entry from the selection's install location, freeze, service, storage and root
 * state. Entries go either straight into the root item or into local submenus (move, manage,
 * freeze/delete, backup, search). A submenu is attached to the root near the end of the build,
 * only if it holds entries, so the order of attachment is the display order. The root item and the
 * static root flag are shared with ContextMenuItem, whose addr drops entries when root access is
 * off and whose insert refuses duplicate string ids. Both build methods append to the same root
 * item, so a second call adds to the first menu rather than replacing it.
 */
package com.TorveZo.Inteks.org;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.Elvazo.Inteks.org.root;

import java.util.List;

public class ContextMenuCreater {
	/**
	 * Static and read by ContextMenuItem.addr, so the value from the most recently constructed
	 * creator decides, for every menu item, whether root-only entries are kept.
	 */
	public static boolean rootAccessOK=false;
	private PackageManager pm;
	settings settings;
	public ContextMenuItem menuitems;
	private root rootHelper;
	private Context con; 
	/**
	 * Sets the shared root flag before any entry exists, because addr checks the flag at the
	 * moment of each insert.
	 */
	public ContextMenuCreater(Context context,PackageManager packageManager,root rootHelp,settings setting,boolean isrootAccessOK) {
		settings=setting;
		con=context;
		rootHelper=rootHelp;
		pm=packageManager;
		rootAccessOK=isrootAccessOK;
		// menuitems is still null here, so the root starts with no parent; the next line makes the
		// root its own parent, so every insert into it runs the duplicate check over the whole
		// root tree.
		menuitems=new ContextMenuItem(0, menuitems);
		this.menuitems.topMenu=menuitems;
	}
	/**
	 * Title for the menu screen: the single item's label, or a fixed marker when several items are
	 * selected.
	 */
	public String header="";
	/**
	 * Expects a non-empty list, because an empty one throws at get(0). A multi-selection leaves
	 * out entries that act on one app, such as uninstall, launch and explorer. The ignore entries
	 * at the end appear only for a uniform selection: if all are ignored the undo is offered, if
	 * none is ignored or always-checked ignore is offered, and a mix gets neither.
	 */
	public void buildContrextMenu(myViewPagerAct main,List<Fileinfos> RunningApps,listType ltyp) {
		boolean multiselect=(RunningApps.size()>1);
		if (multiselect) header="multiselect"; 
			else header=RunningApps.get(0).label;
		// Each submenu is created with the root as its parent, so entries added to it are checked
		// against what the root already holds; entries in submenus that are not yet attached are
		// not seen by that check.
		ContextMenuItem updatesystemmenu=new ContextMenuItem(R.string.update_system_file, menuitems);
		ContextMenuItem movemenue=new ContextMenuItem(R.string.move_app_submenu, menuitems);
		ContextMenuItem manageAppMenu=new ContextMenuItem(R.string.manage_app_menu, menuitems);
		ContextMenuItem freezeMenu=new ContextMenuItem(R.string.Submenu_freeze_delete, menuitems);
		ContextMenuItem backupmenu=new ContextMenuItem(R.string.submenu_backup, menuitems);
		ContextMenuItem searchmenu=new ContextMenuItem(R.string.search, menuitems);
		
		// When IntSdCardMounted reports false, only a notice replaces the location-dependent
		// entries; the service, search and ignore entries further down are still added.
		if (!rootHelper.IntSdCardMounted()) {
			menuitems.addn(new ContextMenuItem(R.string._sdcard_not_mounted_));
		} else {
			
			//backups
			if  (ltyp==listType.backup) if (tools.allBackuped(RunningApps)) {
				// Restore needs every item to be installed or to have its apk available; otherwise
				// install is offered in the top menu instead.
				if (tools.allInstalledOrApkAvailable(RunningApps)) menuitems.addr(new ContextMenuItem(R.string.restore_backup));
					else menuitems.addn(new ContextMenuItem(R.string.install_application));
				backupmenu.addn(new ContextMenuItem(R.string.delete_backup));
				backupmenu.addn(new ContextMenuItem(R.string.send_backup));
			}

			//apps
			if  (ltyp==listType.apps) {
				// Update System File , Update&Odex SystemFile 
				if (tools.allInDataAndSystem(RunningApps)) {
					if (rootAccessOK) {
						// Apps with native libraries qualify only when the ignore-lib setting is
						// off; if none has libraries, the setting does not matter.
						if (tools.noneHasLibs(RunningApps) || !settings.getIgnoreLibSysApps()) {
							// When all apps can be odexed, both variants go into a submenu whose
							// own id is update_system_file, so that label is shown for it;
							// otherwise the single entry goes straight into the root.
							if (tools.allcanodex(RunningApps,settings)) {
								updatesystemmenu.addr(new ContextMenuItem(R.string.update_system_file));
								updatesystemmenu.addr(new ContextMenuItem(R.string.update_and_odex_system_file));
								menuitems.addr(updatesystemmenu);
							} else {
								menuitems.addr(new ContextMenuItem(R.string.update_system_file));
							}
						}
						if (tools.oneHasLibs(RunningApps)) {
							menuitems.addr(new ContextMenuItem(R.string.delete_system_apk));
						}
					}
					manageAppMenu.addn(new ContextMenuItem(R.string.uninstall_update));
				}
			}
			if  (ltyp==listType.apps) {
				//SYSTEM  QUICK&DIRTY
				if (tools.noneInDataAndSystem(RunningApps)) {
					if (tools.noneInRealSystem(RunningApps)) if (rootAccessOK) {
						if (tools.noneHasLibs(RunningApps) || !settings.getIgnoreLibSysApps()) {
							movemenue.addr(new ContextMenuItem(R.string.move_app_to_system_app));
							if (tools.allcanodex(RunningApps,settings)) {
								movemenue.addr(new ContextMenuItem(R.string.odex_to_system_app));
							}
						}
					}
					
					if (Vendor.get(null).useVendor && rootAccessOK) {
						if (tools.NoneInVendor(RunningApps,Vendor.get(null).vendorSearchPathes)) {
							if (tools.noneHasLibs(RunningApps) || !settings.getIgnoreLibSysApps())
							{
								String pathtovendor=con.getString(R.string.move_app_to_vendor_app);
								// Swaps the /vendor/app text in the label for the configured
								// destination; for example, with destination /oem/app the label
								// shows /oem/app where it said /vendor/app. The new text travels
								// in menuText, which the menu screen prefers over the resource
								// string.
								pathtovendor=pathtovendor.replace("/vendor/app", Vendor.get(null).vendorDestPath);
								movemenue.addr(new ContextMenuItem(R.string.move_app_to_vendor_app,pathtovendor));
								if (tools.allcanodex(RunningApps,settings)) {
									pathtovendor=con.getString(R.string.odex_to_vendor_app);
									pathtovendor=pathtovendor.replace("/vendor/app", Vendor.get(null).vendorDestPath);
									movemenue.addr(new ContextMenuItem(R.string.odex_to_vendor_app,pathtovendor));
								}
							}
						}
					}
					
				}
						
				//JUST SYSTEM
				boolean insertcreateodex=false;
				// The create-odex entry is only remembered here and is added after the uninstall
				// entry, so it comes later in the manage submenu.
				if (tools.allOnlyInSystemOrFreezed(RunningApps)) if (rootAccessOK) if  (tools.nonFrozenOrDisabeld(RunningApps)) {
					movemenue.addr(new ContextMenuItem(R.string.move_app_to_data_app));
					if (tools.allcanodex(RunningApps,settings)) insertcreateodex=true;
				}
				
				//external to INTERNAL
				if (tools.allOnlyOnSdcard(RunningApps)) {
					movemenue.addr(new ContextMenuItem(R.string.move_app_to_internal));
				}
				
				//internal to external
				if (tools.allInData(RunningApps)){
				 	movemenue.addr(new ContextMenuItem(R.string.move_app_to_sdcard));

					//mfreeze
				 	if  ( tools.atLeastOneIsNotDisabledNorFreezed(RunningApps))	{
				 		freezeMenu.addr(new ContextMenuItem(R.string.disable_app));
				 	}
				}

				// Uninstall is offered only for a single selection.
				if (!multiselect)
				if (tools.allInDataOrSdCard(RunningApps)) { //uninstall SD oder DATA
					manageAppMenu.addn(new ContextMenuItem(R.string.uninstall_app));
				}

				//create odex
				if (insertcreateodex) {
					manageAppMenu.addr(new ContextMenuItem(R.string.create_odex_file));
				}
				
			}

		}

		//service
		if (rootAccessOK) {
			//freeze
			if  (tools.allFrozenOrDisabled(RunningApps)) this.menuitems.addr(new ContextMenuItem(R.string.unfreeze_system_apk));
			if (tools.allAreServices(RunningApps)) { 
				 	if (tools.atleast1ServicesEnabled(pm,RunningApps))
				 		this.menuitems.addr(new ContextMenuItem(R.string.disable_service));
				 	if (tools.atleast1ServicesDisabled(pm,RunningApps))
				 		this.menuitems.addr(new ContextMenuItem(R.string.enable_service));
			}
			if (tools.allInSystem(RunningApps)) { 
				// disable
			 	if  (tools.atLeastOneIsNotDisabledNorFreezed(RunningApps))	{
			 		// A lone app, or a set that is all safe to remove, gets disable at the top
			 		// level; otherwise disable goes into the freeze/delete submenu.
			 		if  (tools.noneInDataAndSystem(RunningApps) && (RunningApps.size()==1 || tools.allSafe2Remove(RunningApps) ) ) {
			 			this.menuitems.addr(new ContextMenuItem(R.string.disable_app));
			 		} else freezeMenu.addr(new ContextMenuItem(R.string.disable_app));
			 	}
				// rename system apk
			 	if  (tools.atLeastOneIsNotFrozen(RunningApps)) {
			 		// A single app that is disabled but still running gets rename at the top
			 		// level; otherwise rename goes into the freeze/delete submenu.
			 		if  (RunningApps.size()==1 && RunningApps.get(0).IsDisabledButRunning()) this.menuitems.addr(new ContextMenuItem(R.string.rename_apk));
			 			else freezeMenu.addr(new ContextMenuItem(R.string.rename_apk));
				}
				freezeMenu.addr(new ContextMenuItem(R.string.delete_system_apk));
				// delete user deodex
				if (RunningApps.size()==1) if (RunningApps.get(0).IsOdex()){
					if (tools.CanDeOdex(RunningApps.get(0),rootHelper)) this.menuitems.addr(new ContextMenuItem(R.string.menu_delete_deodex_odexfile));
				}
				freezeMenu.addr(new ContextMenuItem(R.string.allways_delete_this_systemapk));
			}
		} else {
			if  (tools.allFrozenOrDisabled(RunningApps))
				this.menuitems.addr(new ContextMenuItem(R.string.unfreeze_system_apk));
			if (tools.allInSystem(RunningApps)) { 
			 	if  (tools.atLeastOneIsNotDisabledNorFreezed(RunningApps))	{
			 		if  (tools.noneInDataAndSystem(RunningApps) && (RunningApps.size()==1 || tools.allSafe2Remove(RunningApps) ) ) {
			 			this.menuitems.addr(new ContextMenuItem(R.string.disable_app));
			 		} else this.menuitems.addr(new ContextMenuItem(R.string.disable_app));
			 	}
			}
			if (!multiselect) {
		 		this.menuitems.addr(new ContextMenuItem(R.string.hibernate_app));
				if (HibernateCheckService.GetHibernate(con, rootHelper, RunningApps.get(0).packageName)) this.menuitems.addn(new ContextMenuItem(R.string.unhibernate_app));
			}
		}

		// running apps get these entries in the top menu, others in the manage submenu
		if  (!multiselect && rootAccessOK && (ltyp==listType.apps || ltyp==listType.tasks)) {
			// The activities entry needs more than one package activity, and the autoruns entry
			// needs a nonzero hasAuto. Unhibernate always goes into the manage submenu, whichever
			// target was chosen here.
			ContextMenuItem submenuitem=manageAppMenu;
			if (RunningApps.get(0).isRunning()) submenuitem=this.menuitems;
			if (autoruns.getPackageActivities(con, RunningApps.get(0)).size()>1)
				submenuitem.addr(new ContextMenuItem(R.string.enable_disable_activities));
			if (RunningApps.get(0).hasAuto!=0) 
				submenuitem.addr(new ContextMenuItem(R.string.disable_autoruns));
			submenuitem.addr(new ContextMenuItem(R.string.hibernate_app));
			if (HibernateCheckService.GetHibernate(con, rootHelper, RunningApps.get(0).packageName)) manageAppMenu.addn(new ContextMenuItem(R.string.unhibernate_app));
		}
		
		if (!multiselect) {
			Intent in=pm.getLaunchIntentForPackage(RunningApps.get(0).packageName);
			if (in!=null) manageAppMenu.addn(new ContextMenuItem(R.string.switchto_launch_app));
			// With root, details go into the manage submenu; without root they go straight to the
			// top level.
			if (!RunningApps.get(0).isNotInstalled()) (rootAccessOK?manageAppMenu:this.menuitems).addn(new ContextMenuItem(R.string.menu_show_applicationdetails));
			if (RunningApps.get(0).IsSuHiden(rootHelper)) manageAppMenu.addr(new ContextMenuItem(R.string.menu_add_suunhide));
				else manageAppMenu.addr(new ContextMenuItem(R.string.menu_add_suhide));
			searchmenu.addn(new ContextMenuItem(R.string.market_for_updates));
		}

		//task
		if  (tools.atLeast1Running(RunningApps)) this.menuitems.addn(new ContextMenuItem(R.string.kill_task));
		//reinstall
		if (rootAccessOK) if (ltyp==listType.apps) manageAppMenu.addr(new ContextMenuItem(R.string.menu_reinstall_apk));
		
		//Submenu copy move to int sd
		if (movemenue.submenuStringIds.size()>0) this.menuitems.addn(movemenue);

		//Submenu manage app
		if (manageAppMenu.submenuStringIds.size()>0)  this.menuitems.addn(manageAppMenu);

		//Submenu freeze/delete
		if (freezeMenu.submenuStringIds.size()>0) this.menuitems.addn(freezeMenu);

		//Submenu backup
		if (rootHelper.IntSdCardMounted()) if (ltyp==listType.apps || ltyp==listType.backup && tools.allInstalled(RunningApps)) {
			// Full backup and remember-only need every app in data; the app-data backup is offered
			// either way.
			boolean allInData=(tools.allInData(RunningApps));
			if (allInData) backupmenu.addr(new ContextMenuItem(R.string.full_backup));
			backupmenu.addr(new ContextMenuItem(R.string.appdata_only));
			if (allInData) backupmenu.addn(new ContextMenuItem(R.string.just_remember_this_app));
		}
		if (backupmenu.submenuStringIds.size()>0) this.menuitems.addn(backupmenu);

		
		// The search submenu always gets entries here and is attached without a size check, so it
		// is present in every menu this method builds.
		searchmenu.addn(new ContextMenuItem(R.string.google_for_packagename));
		if (RunningApps.get(0).isService()) searchmenu.addn(new ContextMenuItem(R.string.google_for_servicename));
		searchmenu.addn(new ContextMenuItem(R.string.google_for_apkname));
		searchmenu.addn(new ContextMenuItem(R.string.google_for_title));
		if (ltyp==listType.tasks || ltyp==listType.apps || ltyp==listType.frozen) {
			searchmenu.addr(new ContextMenuItem(R.string.send_an_updated_description));
			// Translate goes into the root rather than into the search submenu, and it needs
			// ApkInfo on the first item.
			if (RunningApps.get(0).ApkInfo!=null) menuitems.addn(new ContextMenuItem(R.string.translate_description));
		}
		this.menuitems.addn(searchmenu);

		// The selection size decides between uncheck-all and the single-item pair of check-all and
		// explorer.
		if (multiselect) this.menuitems.addn(new ContextMenuItem(R.string.uncheck_all));
		else {
			this.menuitems.addn(new ContextMenuItem(R.string.check_all));
			this.menuitems.addn(new ContextMenuItem(R.string.openexplorer));
		}
		//add/ignore
		if  (tools.allIgnored(RunningApps)) this.menuitems.addn(new ContextMenuItem(R.string.dont_ignore_this));
		else if (tools.noneIgnored(RunningApps) && tools.noneAllwaysCheckThis(RunningApps))
			this.menuitems.addn(new ContextMenuItem(R.string.ignore_this_item));
		//ignore running
		if  (tools.allIgnoredRun(RunningApps)) this.menuitems.addn(new ContextMenuItem(R.string.menu_dont_ignore_this_running));
		else if  (tools.noneIgnoredRun(RunningApps)) this.menuitems.addn(new ContextMenuItem(R.string.menu_ignore_this_running));

	}
	/**
	 * Builds the shorter menu for cleanup items. The header uses the item's id string instead of a
	 * label, and like the other builder this method expects at least one entry.
	 */
	void buildCleanupContextMenu(List<Fileinfos> RunningApps) {
			boolean multiselect=(RunningApps.size()>1);
			if (multiselect) header="multiselect"; 
				else header=RunningApps.get(0).GetItemIdString();
			if (!rootHelper.IntSdCardMounted()) {
				menuitems.addn(new ContextMenuItem(R.string._sdcard_not_mounted_));
			} else {
				menuitems.addn(new ContextMenuItem(R.string.do_cleanup));
				menuitems.addn(new ContextMenuItem(R.string.cleanup_all_items));
			}
			// The always-check entry toggles: when every item is already always-checked, forget is
			// offered instead.
			if  (tools.allallwaysCheckThis(RunningApps)) menuitems.addn(new ContextMenuItem(R.string.forget_this_item));
				else menuitems.addn(new ContextMenuItem(R.string.allways_check_this_item));
			if (tools.allAllwaysDeleteSysApk(RunningApps))
				menuitems.addn(new ContextMenuItem(R.string.contextmenu_dont_allways_delete_this));
			
			if (multiselect) menuitems.addn(new ContextMenuItem(R.string.uncheck_all));
			else {
				menuitems.addn(new ContextMenuItem(R.string.check_all));
				menuitems.addn(new ContextMenuItem(R.string.openexplorer));
			}
			//add/ignore
			if  (tools.allIgnored(RunningApps)) menuitems.addn(new ContextMenuItem(R.string.dont_ignore_this));
			else if (tools.noneIgnored(RunningApps) && tools.noneAllwaysCheckThis(RunningApps))
				menuitems.addn(new ContextMenuItem(R.string.ignore_this_item));
	}

}
