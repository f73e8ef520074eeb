/*
 * Orders Fileinfos items for the app lists using the sort mode and list mode fixed at
 * construction. compare applies one rule chain per mode: name, running state then memory, size, or
 * a cascade for the default mode in the apps and tasks lists. That cascade checks service status,
 * wake lock and CPU figures, and finally a weighted score from sortItemValue. The score is cached
 * in each item's sortvalue and uses the static flags prioFlash and IgnoreLibSysApps, so changing
 * them later does not rescore items already scored. Any exception is logged and the pair counts as
 * equal.
 */
package com.TorveZo.Inteks.org;

import android.os.Build;

import com.Elvazo.Inteks.org.myLogger;

import java.util.Comparator;

public class FileinfosComparer implements Comparator<Fileinfos> {
	/**
	 * When true, the size part of the score is doubled.
	 */
	public static boolean prioFlash = false;
	public static boolean IgnoreLibSysApps;
	sortType sortMode;
	listType listMode;
	public FileinfosComparer(sortType _sortMode, listType _listMode){
		sortMode= _sortMode;
		listMode= _listMode;
	}
	/**
	 * Adds a memory part and a size part to a base of 1. A stored value above zero is returned as
	 * is, and the final clamp keeps every computed score at 1 or more, so each item is scored
	 * once. Example: 100 MB, running, hasAuto above zero gives 25 + 7 = 32. A negative safe flag
	 * cuts that to 10.67, and 1 + 10.67 stores 11 because the compound assignment drops the
	 * fraction. Returns 0 only when an exception is caught.
	 */
	public static int  sortItemValue(Fileinfos item1) {
		try{
		if (item1.sortvalue > 0) {
				return item1.sortvalue;
			} else {
				item1.sortvalue = 1;
				
				// Items marked dontStop, or flagged ignoreRunThis, get no memory part at all.
				boolean dontStop=  (item1.ApkInfo != null && item1.ApkInfo.dontStop > 0) ;
				if (item1.ignoreRunThis) dontStop=true;
				double ramsortvalue = 0.0;
				if (!dontStop) {
					ramsortvalue += item1.MemoryMB / 4.0;
					// Memory counts one point per 4 MB, capped at 50 points from 200 MB up.
					if (ramsortvalue > 50) ramsortvalue = 50;
					
					if (item1.isHibernated && item1.isRunning())
						ramsortvalue += 50.0;

					if (item1.hasAuto > 0) {
						if (item1.isRunning()) {
							ramsortvalue += 7.0;
						} else {
							ramsortvalue += 3.0;
						}
					} else {
						if (item1.hasAuto < 0) {
							ramsortvalue -= 2.0;
						}
					}
				}
				if (item1.ApkInfo != null && item1.ApkInfo.safe < 0) {
						ramsortvalue = ramsortvalue /3;
				}						
				item1.sortvalue+=ramsortvalue;
				// Before Lollipop, apps in both system and data gain 50 points, unless they have
				// libraries and IgnoreLibSysApps is set.
				if (item1.IsInSystemAndData() && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
					if (!(item1.hasLibs && IgnoreLibSysApps))
						item1.sortvalue += 50;
				if (item1.IsDisabledButRunning())
					item1.sortvalue += 50;
				double sizesortvalue = 0.0;
				// The biggest data file adds up to 10 points; libraries halve this from Jelly Bean
				// on, or subtract 1 before it.
				sizesortvalue += item1.bigestFileInData();
				if (sizesortvalue > 10)
					sizesortvalue = 10;
				if (item1.hasLibs)
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						sizesortvalue = sizesortvalue / 2;
					else
						sizesortvalue -= 1.0;
					
				if (item1.ApkInfo != null)
					if (item1.ApkInfo.safe > 0)
						sizesortvalue += 3.0;
					else
						if (item1.ApkInfo.safe < 0)
							sizesortvalue -= 1.0;

				if (prioFlash) sizesortvalue = sizesortvalue * 2;
				item1.sortvalue+=sizesortvalue;
				if (item1.sortvalue < 1) item1.sortvalue = 1;				
				return item1.sortvalue;
			}
		} catch (Exception c) {
			myLogger.LogErr("sort",c);
		}
		return 0;
	}
	@Override
	public int compare(Fileinfos lhs, Fileinfos rhs) {
		int sortvalue = 0;
		try{
			if (sortMode == sortType.ByName) {// name
				String t1 = lhs.label+"";
				String t2 = rhs.label+"";
				sortvalue = t1.compareToIgnoreCase(t2);
			} else if (sortMode == sortType.byState) {// state
				if (lhs.isRunning() && !rhs.isRunning()) {
					sortvalue = -1;
				} else if (rhs.isRunning() && !lhs.isRunning()) {
					sortvalue = 1;
				} else {
					// Scaling by 1000 before the int cast keeps differences below 1 MB in order:
					// lhs 120.5 MB against rhs 80 MB gives 80000 - 120500 = -40500, so lhs comes
					// first.
					double sz1 = lhs.MemoryMB * 1000.0;
					double sz2 = rhs.MemoryMB * 1000.0;
					sortvalue = (int) (sz2 - sz1);
				}			
			} else if (sortMode == sortType.BySize) {// size	
				if (listMode== listType.backup){
					double sz1 = lhs.BackupSizeMB() * 1000.0;
					double sz2 = rhs.BackupSizeMB() * 1000.0;
					sortvalue = (int) (sz2 - sz1);
				}else {			
					double sz1 = lhs.SizeMB() * 1000.0;
					double sz2 = rhs.SizeMB() * 1000.0;
					sortvalue = (int) (sz2 - sz1);
				}
			} else if (sortMode == sortType.Default && (listMode == listType.apps || listMode==listType.tasks)) { // combined
																							// value
				if (lhs.packageName.equalsIgnoreCase(rhs.packageName)
						&& lhs.isService() != rhs.isService()) {
					// When both entries share a package and only one is a service, the non-service
					// entry sorts first.
					if (lhs.isService()) {
						sortvalue = 1;
					} else {
						sortvalue = -1;
					}
				} else if (lhs.WakeLockInMs() != rhs.WakeLockInMs()) {
					sortvalue = (int) (rhs.WakeLockInMs() - lhs.WakeLockInMs());
				} else if (lhs.CpuMAh != rhs.CpuMAh ) {
					double sz1 = lhs.CpuMAh * 100000.0;
					double sz2 = rhs.CpuMAh * 100000.0;
					sortvalue = (int) (sz2 - sz1);				
				} else 	if (lhs.CpuUsage != rhs.CpuUsage) {
					sortvalue = Float.compare(rhs.CpuUsage, lhs.CpuUsage);
				} else {
					int wert1 = sortItemValue(lhs);
					int wert2 = sortItemValue(rhs);
					sortvalue = wert2 - wert1;
					if (sortvalue == 0){
						String t1 = lhs.label+"";
						String t2 = rhs.label+"";
						sortvalue = t1.compareToIgnoreCase(t2);
						}
				}

			} else if (listMode == listType.apps) {
				if (rhs.IsInSystemAndData() && !lhs.IsInSystemAndData()) { 
					sortvalue = 1;
				} else if (lhs.IsInSystemAndData() && !rhs.IsInSystemAndData()) {
					sortvalue = -1;
				} else if (rhs.IsDisabledButRunning() && !lhs.IsDisabledButRunning()) {
					sortvalue = 1;
				} else if (lhs.IsDisabledButRunning() && !rhs.IsDisabledButRunning()) {
					sortvalue = -1;
				} else if (rhs.bigestFileInData() == 0 && lhs.bigestFileInData() == 0) {
					if (rhs.IsInData() && !lhs.IsInData())  {
						sortvalue = 1;
					} else if (lhs.IsInData()  && !rhs.IsInData()) {
						sortvalue = -1;
					} else {
						double sz1 = lhs.SizeMB() * 1000.0;
						double sz2 = rhs.SizeMB() * 1000.0;
						sortvalue = (int) (sz2 - sz1);
					}
				} else {
					double sz1 = lhs.bigestFileInData() * 1000.0;
					double sz2 = rhs.bigestFileInData() * 1000.0;
					sortvalue = (int) (sz2 - sz1);
				}
			} else { // default
				String t1 = lhs.label+"";
				String t2 = rhs.label+"";
				sortvalue = t1.compareToIgnoreCase(t2);
			}
		}catch(Exception c){
			myLogger.LogErr("sort",c);
			sortvalue = 0;
		}

		return sortvalue;
	}
}
