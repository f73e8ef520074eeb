/*
 * Runs file operations as root shell commands and locates the app's backup folder on the storage
 * cards. Each operation builds a command, logs it and runs it through the root helper. Any error
 * output is treated as failure.
 */
package com.TorveZo.Inteks.org;

import android.content.Context;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

public class IOBase {
public IOBase(Context con,root r){
	_con=con;
	s=new settings(_con);
	this.r=r;
}
	public settings s;
	protected Context _con = null;
	protected root r;

	boolean DeleteDir(String Fullpath) {
		String cmd = ("{busybox} rm -rf '" + Fullpath + "'");
		myLogger.LogInfo(cmd);
		suRes result = r.sexec(cmd);
		if (result.Error.compareTo("") != 0) {
			return myLogger.LogErr(result.Error);
		} else {
			return true;
		}
	}

	/**
	 * Delegates to DeleteDir, so it removes directories as well as files.
	 */
	boolean DeleteFile(String Fullpath) {
		return DeleteDir(Fullpath);
	}

	public boolean CopyFile(String FullsourceName, String FullDestFileName) {
		String cmd = ("{busybox} cp -r -f '" + FullsourceName + "' '" + FullDestFileName
					+ "'");
		myLogger.LogInfo(cmd);
		suRes result = r.sexec(cmd);
		if (result.Error.compareTo("") != 0) {
			return myLogger.LogErr(result.Error);
		} else {
			return true;
		}

	}
	
	boolean MoveFile(String FullsourceName, String FullDestFileName) {
		// The counter rises before the copy, so failed moves are counted too.
		s.IncMoveFileCount();
			String cmd = ("{busybox} cp -r -f '" + FullsourceName + "' '" + FullDestFileName
					+ "'");
			myLogger.LogInfo(cmd);
			suRes result = r.sexec(cmd);
			if (result.Error.compareTo("") != 0) {
				// Copy errors about preserving ownership are only logged, and the move goes on to
				// delete the source. Any other copy error returns false and keeps the source.
				if (result.Error.toLowerCase().contains("preserve ownership")){// Fehler beim Kopieren der Rechte ignorieren
					myLogger.LogInfo(result.Error);
				}else {
					myLogger.LogErr(result.Error);
					return false;
				}
			}
		// löschen
			cmd = ("{busybox} rm -r -f '" + FullsourceName + "'");
			myLogger.LogInfo(cmd);
			result = r.sexec(cmd);
			if (result.Error.compareTo("") != 0) {
				myLogger.LogErr(result.Error);
				return false;
			} else {
				return true;
			}
	}

	/**
	 * Static, so the folder is found once and shared by every IOBase instance.
	 */
	static String _cleanupdir=null;
	/**
	 * An existing backup folder on the external card wins, then one on the internal card.
	 * Otherwise the external path is chosen if that card is mounted, else the internal one. With
	 * neither card mounted it returns null and searches again on the next call.
	 */
	public String TorveZoDir() {
		if (_cleanupdir==null) {
			
				if (r.ExtSdCardMounted()){
					String AppCleanupPathDir= r.getExternalSdcard() + "/.TorveZo_Backup";
					if (r.FileOrDirectoryExists(AppCleanupPathDir)){
					_cleanupdir=AppCleanupPathDir;
					return _cleanupdir;
					}
				}
				if (r.IntSdCardMounted()){
					String AppCleanupPathDir= r.getInternalSdcard() + "/.TorveZo_Backup";
					if (r.FileOrDirectoryExists(AppCleanupPathDir)){
					_cleanupdir=AppCleanupPathDir;
					return _cleanupdir;
					}	
			}
			if (r.ExtSdCardMounted()){
				_cleanupdir= r.getExternalSdcard() + "/.TorveZo_Backup";
			}else{
				if (r.IntSdCardMounted()){
					_cleanupdir= r.getInternalSdcard() + "/.TorveZo_Backup";
				}
			}
		}
		return _cleanupdir;
	}
}
