/*
 * Wraps the app's default SharedPreferences behind typed getters and setters, using the static
 * strings as keys. Flags are stored as ints and read as true when above 0; several defaults depend
 * on the Android SDK level. The WriteToIni overloads write and commit synchronously only when the
 * stored value differs, and return whether they wrote. AllSdCards runs a root shell command to
 * list mounts instead of reading preferences.
 */
package com.TorveZo.Inteks.org;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.List;

public class settings {
	/**
	 * Preference key names; the value of each string is the key stored on the device.
	 */
	static String searchpreinstalls = "searchpreinstalls";
	static String cleanSDCard = "cleanSDCard";
	static String sdcardlimit = "sdcardlimit";
	static String appsizelimit = "appsizelimit";
	static String excludeIgnores = "excludeIgnores";
	static String excludeDontRemoves = "excludeDontRemoves";
	static String moveFileCount = "moveFileCount";
	public static String fastreboot = "fastreboot";
	public static String RemoveClassesDexOnOdex = "RemoveClassesDexOnOdex";
	public static String ZipAlingAfterRemoveClasses = "ZipAlingAfterRemoveClasses";  
	public static String notify = "notify";
	static String CurrentSortType = "CurrentSortType";
	static String rootAccessOK = "rootAccessOK";
	public static String Cache4SystemApps="Cache4SystemApps";
	
	public SharedPreferences prefs; 
	
	/**
	 * Runs mount filtered by a case-insensitive grep for "sdcard" through the root helper; for a
	 * line "/dev/fuse on /mnt/sdcard type fuse" the collected entry is "/mnt/sdcard".
	 */
	public List<String> AllSdCards(root r)
	{
		List<String> result = new ArrayList<String>();
		suRes res = r.sexec("{busybox}  mount | {busybox} grep -i sdcard");
		String lines[] = res.Result.split("\\n+");
		for (String line: lines) {
			// third whitespace-separated column of each mount line
			String[] array = line.split("\\s+|\\t+");
			if (array.length < 3)
				continue;
			result.add(array[2]);
		}

		return result;
	}
	
	public settings(Context con)
	{	
		// The application context is used, so prefs does not keep the passed Context alive.
		prefs =PreferenceManager.getDefaultSharedPreferences(con.getApplicationContext());
	}
	public int defaultValueFor_RemoveClassesDex() 
	{
		// Returns 0 on Jelly Bean and later and 1 on older releases; GetRemoveClassesDexOnOdex
		// uses it as its default.
		return  (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN ? 0 : 1);
	}

	 public boolean odexingAllowed()
	 {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;  
	 }
	 
	 public boolean GetRemoveClassesDexOnOdex()
	 {
		 return (prefs.getInt(RemoveClassesDexOnOdex, defaultValueFor_RemoveClassesDex() )>0);
	 }

	 public boolean GetZipAlingAfterRemoveClassesDexOnOdex()
	 {
		 return (prefs.getInt(ZipAlingAfterRemoveClasses,0 )>0);
	 }


	 public void SetMoveFileCount(long newValue)
	 {
		 WriteToIni(moveFileCount,newValue );
	 }
	
	public void IncMoveFileCount()
	 {
		 // Reads the count, defaulting to 0, and stores count + 1 through the long overload.
		 long movefilecount = prefs.getLong(moveFileCount,0);
		WriteToIni(moveFileCount, ++movefilecount );
	 }
	 
		public void SetCurrentSortType(sortType st, listType lt) {
			 // Each list type gets its own key, formed as lt.toString() + "_CurrentSortType".
			 WriteToIni(lt.toString()+ "_"  +CurrentSortType,st.toString() );
		}
		
		public sortType GetCurrentSortType(listType lt) {
			// Stores and reads the sort type by constant name; valueOf throws
			// IllegalArgumentException if the stored text is not a sortType name.
			return sortType.valueOf (prefs.getString(lt.toString()+ "_"  +CurrentSortType,sortType.Default.toString() ));
		}
		
	 public boolean GetNotify()
		 {
			 return (prefs.getInt(notify,1 )>0);
		 }

	 public boolean GetExcludeDontRemoves()
	 {
		 return (prefs.getInt(excludeDontRemoves,0)>0);
	 }

	 public final static String IgnoreSysAppsWithLibs = "IgnoreSysAppsWithLibs";
		public boolean getIgnoreLibSysApps() {
				// Defaults to on from Jelly Bean onward.
				return(prefs.getInt(IgnoreSysAppsWithLibs,(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN ? 1 : 0))>0);
		}
	 
	 public boolean GetExcludeIgnores()
	 {
		 return (prefs.getInt(excludeIgnores,1)>0);
	 }

	 public boolean GetCleanSDCard()
	 {
		 return (prefs.getInt(cleanSDCard,1)>0);
	 }
	 public boolean GetSearchpreinstalls()
	 {
		 return (prefs.getInt(searchpreinstalls,1)>0);
	 }
	 public String GetSdcardLimit()
	 {
		 // Converted to text by string concatenation, so the default 2 comes back as "2.0".
		 return "" + prefs.getFloat(sdcardlimit,2);
	 }
	 public String GetAppSizeLimit()
	 {
		 return "" + prefs.getFloat(appsizelimit,0.5f);
	 }
	 public boolean GetFastreboot()
	 {
		 return (prefs.getInt(fastreboot,0)>0);
	 }
	 
	boolean WriteToIni(String name, boolean value) {
		boolean changed=false;
		int newValue = value ? 1 : 0;
		// Compares against -1, a value that true and false never map to, so a missing key is
		// always written.
		if(prefs.getInt(name, -1) != newValue) {
			SharedPreferences.Editor editor =prefs.edit();
			editor.putInt(name, newValue );
			editor.commit();
			changed=true;
		}
		return changed;
	}
	
	boolean WriteToIni(String name, float value) {
		boolean changed=false;
		 // An absent key is always written, so a first 0 is stored too.
		 if(!prefs.contains(name) || prefs.getFloat(name,0 )!=value) {
				SharedPreferences.Editor editor =	prefs.edit();
				editor.putFloat(name, value);
				editor.commit();
				changed=true;
			}
		return changed;
	}
	
	boolean WriteToIni(String name, String value) {
				boolean changed=false;
				// value must not be null, or compareTo throws NullPointerException.
				if((prefs.getString(name, "")).compareTo(value)!=0) {
					SharedPreferences.Editor editor =prefs.edit();
					editor.putString(name, (value) );
					editor.commit();
					changed=true;
				}
				return changed;
			}
			
	private boolean WriteToIni(String name, long value) {
				boolean changed=false;
				// A missing key reads as 0, so writing 0 to a new key stores nothing and returns
				// false.
				if(prefs.getLong(name,0 )!=value) {
						SharedPreferences.Editor editor =prefs.edit();
						editor.putLong(name, value);
						editor.commit();
						changed=true;
					}
				return changed;
	}
			
	/**
	 * This getter shares its name with the int setter below.
	 */
	public long useCache4SystemApps() {
		return prefs.getLong(settings.Cache4SystemApps,0);
	}

	public void useCache4SystemApps(int i) {
		// The int widens to long, which Java prefers over the float overload, so this calls the
		// private long writer.
		WriteToIni(settings.Cache4SystemApps, i);
	}
	
}
