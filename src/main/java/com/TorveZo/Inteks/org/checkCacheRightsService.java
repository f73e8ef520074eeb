package com.TorveZo.Inteks.org;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

public class checkCacheRightsService extends IntentService {

	public checkCacheRightsService() {
		super("nobody");
	}
	public checkCacheRightsService(String name) {
		super(name);
	}

	// copies each /data/app-lib/*.backup folder to the same path without the ".backup" suffix
	public static void movefolder(Context con, root rootHelper) {

		for (FileSize file : FileSize.getFileList(rootHelper,"/data/app-lib/*.backup")) {
			String backupname = file.fullFileName();
			// Strips the seven characters of ".backup", e.g. /data/app-lib/x.backup becomes
			// /data/app-lib/x.
			String newFolderName = backupname.substring(0, backupname.length()  - ("backup".length()+1));
			myLogger.LogInfo(newFolderName);
			copyLibsFolder(rootHelper, backupname, newFolderName);
		}
	}

	private static void copyLibsFolder(root rootHelper, String from, String to) {
		rootHelper.sexec("{busybox}  mkdir -p " + to);
		suRes result = rootHelper.sexec("{busybox}  cp -r -p -f " + from + "/* " + to);
		if (result.Error.length() > 0) {
			myLogger.LogInfo(result.Error);
		}
		SetPermission(to, rootHelper);
	}

	private static boolean SetPermission(String fullPath, root rootHelper) {
		// The trailing slash makes fullPath* expand to the folder's contents rather than to
		// sibling names.
		if (fullPath.endsWith("/") == false) {
			fullPath += "/";
		}
		suRes result;
		String cmd;

		// Systemrechte rekursiv
		rootHelper.sexec("chown system.system " + fullPath);
		cmd = "{busybox} find " + fullPath + "* -exec {busybox} chown system.system {} \\;";

		result = rootHelper.sexec(cmd);
		if (result.Error.length() > 0) {
			myLogger.LogErr(result.Error);
		}

		// Dir rechte
		rootHelper.sexec("chmod 755 '"+ fullPath+ "'");

		// Files Rechte rekursiv
		cmd = "{busybox} find " + fullPath + "* -type f -exec chmod 755 {} \\;";
		result = rootHelper.sexec(cmd);
		// Only the output of the final chmod pass decides the result; earlier errors are just
		// logged.
		return result.Error.compareTo("") == 0 ? true : false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		root rootHelper = new root(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			movefolder(this, rootHelper);
		}
		if (Vendor.get(rootHelper).needAuto) {
			myLogger.LogInfo("exec VendorInit " + Vendor.get(rootHelper).InitCmd);
			rootHelper.sexec(Vendor.get(rootHelper).InitCmd);
		}
		rootHelper.sEcho( "ok", "/sdcard/preboot.txt");
		stopSelf();
	}
}
