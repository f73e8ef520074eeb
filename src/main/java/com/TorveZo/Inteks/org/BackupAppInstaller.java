/*
 * Opens the market details page for each package named in the "installapplist" extra, one per
 * onResume: returning from the store resumes this activity, which removes and opens the next name,
 * and it finishes once the list is empty.
 */
package com.TorveZo.Inteks.org;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

public class BackupAppInstaller extends Activity {

	public List<String> doinstallApps = null;
	
	@Override
	protected void onResume() {

		// The extra is read only while the list is null, so later resumes keep working on the
		// shortened list.
		if (doinstallApps == null) {
			Intent intent = getIntent();
			if (intent.hasExtra("installapplist")) {
				doinstallApps = intent
						.getStringArrayListExtra("installapplist");
			}
		}

		if (doinstallApps != null && doinstallApps.size() > 0) {
			InstallNextApp();
		} else if (doinstallApps != null && doinstallApps.size() == 0) {
			finish();
		}

		super.onResume();
	}

	void InstallNextApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("market://details?id=" + doinstallApps.get(0)));
		
		doinstallApps.remove(0);
		Toast.makeText(this,"click install, then press back button.",Toast.LENGTH_LONG).show();
		startActivity(intent);
	}

}
