/*
 * Runs on a background thread at minimum priority: it asks io to read the backed-up apps into
 * repository.listBackupedApps, then wraps each backup in a Fileinfos filled by
 * io.UpdateBackupFileInfo and adds it to AppItems. It publishes progress from 10 to 99 and returns
 * early whenever stopme is set. After the base class's post-execute, BackupsRefreshNeeded is
 * cleared.
 */
package com.TorveZo.Inteks.org;

import android.os.Debug;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;

class SearchForBackupsTask extends myBaseAsyncTask
{

	SearchForBackupsTask(myViewPagerAct con, ItemsAdapter adpt)
	{
		super(con, adpt);
	}
	@Override
	protected Void doInBackground(Void... params)
	{
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// With a debugger attached, exceptions escape uncaught so they reach it; otherwise they
		// are logged and "fatalerror" is stored as 1 in the preferences.
		if (Debug.isDebuggerConnected())
			FillListViewFunc();
		else try
		{
			FillListViewFunc();
		}
		catch (Exception e)
		{
			myLogger.LogErr("FillListview", e);
			io.s.prefs.edit().putInt("fatalerror", 1).commit();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		repository.BackupsRefreshNeeded = false;
	}
	void FillListViewFunc()
	{
		final int max = 100;
		myLogger.LogInfo("init filllistview");
		publishProgress(10, max, R.string.read_backups);
		try
		{
			if (stopme)
				return;
			io.GetBackupedApps();
		}
		catch (Exception e1)
		{
			myLogger.LogErr("GetBackupedApps:" + IO.lastapp, e1);
		}
		int pinfocount = 0;
		// Spreads 70 progress points over the backups. With an empty list the float division
		// yields Infinity, but the loop body never runs.
		float packsize = 70f / repository.listBackupedApps.size();
		int lastpos = 0;
		for (FileSize fs : repository.listBackupedApps)
		{
			pinfocount++;
			final int pos = (int) (pinfocount * packsize)+1;
			try
			{
				// Progress is sent only when pos is a new multiple of 5. For example, 20 backups
				// give packsize 3.5, and item 4 gives (int)14+1 = 15, which publishes 40.
				if (pos != lastpos && pos % 5 == 0)
				{
					publishProgress(pos + 25, max, R.string.read_backups);
					lastpos = pos;
				}
				Fileinfos pack = new Fileinfos();
				pack.packageName = fs.packageName;
				pack.BackupPath = fs;
				// Set before the update so the catch below logs the package being processed.
				IO.lastapp = fs.packageName;

				io.UpdateBackupFileInfo(pm, pack);
				AppItems.add(pack);
			}
			catch (Exception e)
			{
				myLogger.LogErr("Can't get rems:" + IO.lastapp, e);
			}
			if (stopme)
				return;
		}
		myLogger.LogInfo("sort");
		publishProgress(99, max, R.string.sorting);
	}

}
