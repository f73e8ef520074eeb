/*
 * Shared plumbing for a background scan task. onPreExecute resets progress either on the adapter
 * or in a notification, onProgressUpdate forwards (value, max, message) to the same place, and
 * onPostExecute checks a stored fatal-error flag, cancels the notification and hands AppItems to
 * the registered listener. The base doInBackground does nothing, so AppItems stays empty unless an
 * override fills it. The helpers run shell commands through r to sort APK, odex and dalvik-cache
 * files into shared repository lists, measure app caches and per-process memory, and build
 * Fileinfos entries for cleanup candidates. Setting stopme makes getAppsList and onProgressUpdate
 * stop early.
 */
package com.TorveZo.Inteks.org;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.TextView;

import com.Elvazo.Inteks.org.DumpSender;
import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Suppresses the lint check on hard-coded storage paths, which this class uses throughout as
 * literals such as /data/app/.
 */
@SuppressLint("SdCardPath")
class myBaseAsyncTask extends AsyncTask<Void, Object, Void> {
    public Context _con;
    protected root r;
    /**
     * When true, progress goes to notification id 2 instead of the adapter's progress row, and
     * onPostExecute cancels that notification.
     */
    public boolean dontShowProgress;
    PackageManager pm;
    ProgressDialog      searchAppProgress;
    /**
     * Cleared in onPreExecute, and the same instance is handed to the listener in onPostExecute,
     * so the listener gets this run's items.
     */
    final ArrayList<Fileinfos>  AppItems = new ArrayList<Fileinfos>();
    private Intent notificationIntent;
    private NotificationManager mNotificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    /**
     * Filled by EmptyPlaylistsExist with each distinct playlist name seen.
     */
    List<String> PlayListNames = new ArrayList<String>();
    /**
     * Column order matters: EmptyPlaylistsExist reads DATA by index 1 and NAME by index 2.
     */
    private final String[] STAR = { MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.DATA, MediaStore.Audio.Playlists.NAME};
	/**
	 * Set in onPreExecute; later used as the notification title by onProgressUpdate.
	 */
	String msgtext;

    /**
     * Called on the UI thread from onPostExecute with the collected items.
     */
    public interface BaseAsyncTaskReadyListener {
        public abstract void BaseAsyncTaskReady(List<Fileinfos> out);
    }
    IO io;
    private ItemsAdapter adpt;
    /**
     * Builds the shell helper r from the context and gives it to IO, so both work through the same
     * instance.
     */
    myBaseAsyncTask(Context con, ItemsAdapter adp){
        adpt=adp;
        _con = con;
        r = new root(_con);
        io=new IO(_con,r);
        pm = _con.getPackageManager();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    /**
     * Must be set before the task finishes, because onPostExecute calls it without a null check.
     */
    private BaseAsyncTaskReadyListener baseAsyncTaskReadyListener;
    public void setBaseAsyncTaskReadyListener(BaseAsyncTaskReadyListener baseAsyncTaskReadyListener) {
        this.baseAsyncTaskReadyListener = baseAsyncTaskReadyListener;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs first, so any error dialog is raised before the listener sees the results.
        CheckForErrors();
        if (dontShowProgress) {
            NotificationManager notificationManager = (NotificationManager) _con
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 2 is the one ShowNotify posts under, so this removes the progress notification.
            notificationManager.cancel(2);
        }
        super.onPostExecute(result);
        baseAsyncTaskReadyListener.BaseAsyncTaskReady(AppItems);
    }

    /**
     * Checked after each APK in getAppsList and at the start of onProgressUpdate.
     */
    public boolean stopme;
    /**
     * Case-insensitive linear search by package name; the first match is attached to pack. With no
     * match pack is left unchanged and false is returned.
     */
    public boolean SetApplicationInfo(List<ApplicationInfo> appls,
                                      PackageInfo pack) {

        boolean appinfoLoaded = false;
        for (ApplicationInfo appl : appls) {
            if (appl.packageName.equalsIgnoreCase(pack.packageName)) {
                appinfoLoaded = true;
                pack.applicationInfo = appl;
                break;
            }
        }
        return appinfoLoaded;
    }

    /**
     * Fills appslistpath with package name to APK file, and appends each PackageInfo it had to
     * parse itself to packs. It returns at once if the map already has entries, so a map is filled
     * only once.
     */
    void getAppsList(Hashtable<String, FileSize> appslistpath,
                    List<FileSize> listAppApk, List<PackageInfo> packs,
                    List<ApplicationInfo> appls) {

        if (appslistpath.size() > 0)
            return;
        
        
        for (int filenr = 0; filenr < listAppApk.size(); filenr++) {
            FileSize app = listAppApk.get(filenr);

            // Logging only, for paths containing a fixed substring; it does not affect the result.
            if (app.ApkFile().fullFileName().toLowerCase().contains("chrome")){
                myLogger.LogInfo("chrome");
            }
            
            boolean addthis = false;
            // Reuses a PackageInfo already in packs; otherwise it parses the archive, and if that
            // fails it fixes file permissions and parses again.
            PackageInfo packinfo = repository.packscontains(packs, app);
            if (packinfo == null) {
                addthis = true;
                String apkFullFilename = app.ApkFile().fullFileName();
                packinfo = pm.getPackageArchiveInfo(apkFullFilename, 0);
                if (packinfo == null) {
                    io.FixPermissions(app.ApkFile());
                    packinfo = pm.getPackageArchiveInfo(apkFullFilename, 0);
                }
            }
            // Fallback path rewrite: /data/app-private/x.apk becomes /data/app/x.zip. It is tried
            // with GET_ACTIVITIES first, then with no flags.
            if (packinfo==null) {
                addthis = true;
                String rfullpath = app.ApkFile().fullFileName().replace("/data/app-private/", "/data/app/").replace(".apk",".zip");
                packinfo = pm.getPackageArchiveInfo(rfullpath, PackageManager.GET_ACTIVITIES);
                if (packinfo == null) {
                    packinfo = pm.getPackageArchiveInfo(rfullpath, 0);
                }
            }
            // Same rewrite, but starting from the FileSize's own name rather than its ApkFile
            // name.
            if (packinfo==null) {
                addthis = true;
                String rfullpath = app.fullFileName().replace("/data/app-private/", "/data/app/").replace(".apk",".zip");
                packinfo = pm.getPackageArchiveInfo(rfullpath, PackageManager.GET_ACTIVITIES);
                if (packinfo == null) {
                    packinfo = pm.getPackageArchiveInfo(rfullpath, 0);
                }
            }
            // Keyed by package name, so a later APK with the same package replaces the earlier
            // entry. Only newly parsed infos get an ApplicationInfo attached and are added to
            // packs.
            if (packinfo != null) {
                appslistpath.put(packinfo.packageName, app);
                if (addthis) {
                    if (SetApplicationInfo(appls, packinfo)) {
                        myLogger.LogInfo("found");
                    }
                    packs.add(packinfo);
                }
            }
            // Checked after each file, so a stop leaves the map partly filled.
            if (stopme) return;
        }
    }

    /**
     * Creates the manager, the pending intent to myViewPagerAct and the notification lazily, on
     * first use. Later calls repost the same object under id 2.
     */
    public void ShowNotify(String title, String details) {

        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) _con
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationIntent == null) {
            notificationIntent = new Intent(_con,
                    myViewPagerAct.class);
            contentIntent = PendingIntent.getActivity(_con, 0,
                    notificationIntent, 0);
        }
        if (notification == null) {
            notification = new Notification(R.drawable.school,
                    title, System.currentTimeMillis());
            notification.contentIntent = contentIntent;
        }

        mNotificationManager.notify(2, notification);
    }

    @Override
    protected void onPreExecute() {
        // The same text serves as progress message and title, or as the notification text.
        msgtext = _con.getString(R.string.seaching_please_wait_);
        if (!dontShowProgress) {
            adpt.progressInfo.ProgressMsg = msgtext;
            // Progress starts at 0 of 100 until onProgressUpdate supplies real values.
            adpt.progressInfo.ProgressMax = 100;
            adpt.progressInfo.ProgressValue = 0;
            adpt.progressInfo.ProgressTitle = _con
                    .getString(R.string.seaching_please_wait_);
            adpt.notifyDataSetChanged();
        } else {
            ShowNotify(msgtext, msgtext);
        }
        // Emptied here, on the UI thread, before any background work starts.
        AppItems.clear();
    }

    /**
     * Needs searchAppProgress to be set and to contain a messageTx view.
     */
    void setProgressMsg(String msg) {
        TextView tx = (TextView) searchAppProgress
                .findViewById(R.id.messageTx);
        tx.setText(msg);
    }

    /**
     * Expects publishProgress(value, max, text), with value and max as Integer and text either a
     * String or an Integer string resource id.
     */
    @Override
    protected void onProgressUpdate(Object... item) {
        if (stopme)
            return; // wenn wir schliessen ald diese userdatas nicth ändern
        String thisText;
        // Any non-String third argument is cast to Integer and resolved as a resource, so other
        // types throw here.
        if (item[2].getClass() == String.class) {
            thisText = (String) item[2];
        } else {
            thisText = _con.getString((Integer) item[2]);
        }

        if (!dontShowProgress) {
            adpt.progressInfo.ProgressValue = (Integer) item[0];
            adpt.progressInfo.ProgressMax = (Integer) item[1];
            adpt.progressInfo.ProgressMsg = thisText;
            adpt.notifyDataSetChanged();
        } else
            ShowNotify(msgtext, thisText);
    }

    /**
     * Sums memory per process name from ps output. The output is filtered three times, for lines
     * containing app_ or u0_ and for lines starting with system.
     */
    Hashtable<String, Double> PharsePSForMemUseage() {
        Hashtable<String, Double> memlist = new Hashtable<String, Double>();
        suRes result = r
                .sexec("/system/bin/ps | {busybox} grep app_;/system/bin/ps | {busybox} grep u0_;/system/bin/ps | {busybox} grep ^system");
        if (result.Result.length() > 0) {

            String[] lines = result.Result.split("\n");
            for (String s : lines) {
                String[] values = s.split("\\s+");
                // Only 9-column rows are parsed. The first row with another count stops the whole
                // parse and returns what was collected so far.
                if (values.length == 9) {
                    double m = 0;

                    try {
                        // The fifth column is divided by 1024 and then truncated. For example
                        // 20480 gives 20 and is kept, while 900 gives 0.87, truncates to 0 and is
                        // dropped. Unparseable values become 0 and are dropped too.
                        m = Integer.parseInt(values[4]) / 1024.0;
                    } catch (Exception ex) {
                    }
                    m = (int) m;

                    if (m >= 1) {
                        // Text after a colon is cut off, so com.x:remote is added into the total
                        // for com.x.
                        String PName = values[8].split(":")[0];
                        if (memlist.containsKey(PName)) {
                            double oldval = memlist.get(PName);
                            memlist.remove(PName);
                            m = m + oldval;
                        }
                        memlist.put(PName, m);
                    }
                } else {
                    myLogger.LogErr("Unerwartete anzahl spalten, abbruch");
                    return memlist;
                }
            }
            return memlist;
        } else {
            return memlist;
        }

    }

    /**
     * Returns false when the internal SD card isn't mounted. Otherwise it reports true only when a
     * playlist name appears again in a later row whose DATA is null or empty. Rows (A, /p) then
     * (A, null) give true; a single (A, null) gives false, because first occurrences are only
     * recorded.
     */
    protected boolean EmptyPlaylistsExist() {
        boolean SDok = r.IntSdCardMounted();
        if (!SDok)
            return false;
        PlayListNames.clear();
        Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        // The cursor is used without a null check, so the query must return one.
        cursor = _con
                .getContentResolver()
                .query(playlist_uri,
                        STAR /* columns to include into result */, null, null,
                        null);
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {

            String path = cursor.getString(1);
            String playlistname = cursor.getString(2);
            if (!PlayListNames.contains(playlistname)) {
                PlayListNames.add(playlistname);
            } else {
                if ((path == null) || (path.length() <= 0)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return false;
    }

    /**
     * Lists cache folders larger than the appsizelimit preference, which defaults to 0.2. The
     * first du column is divided by 1024 before the comparison: 512 gives 0.5 and is kept, 100
     * gives about 0.098 and is skipped.
     */
    List<FileSize> GetAppCaches() {
        float limit = io.s.prefs.getFloat("appsizelimit", 0.2F);
        List<FileSize> retvat = new ArrayList<FileSize>();
        suRes result = r
                .sexec("{busybox} du -d 0  /data/data/*/cache/");
        String[] lines = result.Result.split("\\n+");
        for (String string : lines) {
            String[] csize = string.split("\\s+|\\t+");
            int isize = 0;
            try {
                isize = Integer.parseInt(csize[0]);
            } catch (Exception ex) {
            }
            double fsize = isize / 1024.0F;
            if ((fsize) > limit) {
                // The package name comes from stripping the prefix and /cache/, so
                // /data/data/com.x/cache/ gives com.x.
                String pgkName = csize[1].replace("/data/data/", "").replace(
                        "/cache/", "");
            	retvat.add(new FileSize(csize[1], fsize,    pgkName    , r));
            }
        }
        // A second pass over the app cache folders on the internal SD card, done only when the
        // card is mounted.
        if (r.IntSdCardMounted()) {
            result = r.sexec("{busybox} du -d 0  "
                    + r.getInternalSdcard() + "/Android/data/*/cache/");
            lines = result.Result.split("\\n+");
            for (String string : lines) {
            	// Paths containing this fixed package name are never offered from the SD card.
            	if (string.contains("com.google.android.apps.maps")) continue;
                String[] csize = string.split("\\s+|\\t+");
                int isize = 0;
                try {
                    isize = Integer.parseInt(csize[0]);
                } catch (Exception ex) {
                }
                float fsize = isize / 1024.0F;
                if ((fsize) > limit) {
                    String pgkName = csize[1].replace(
                            r.getInternalSdcard()
                                    + "/Android/data/", "").replace(
                            "/cache/", "");
                	retvat.add(new FileSize(csize[1], fsize,    pgkName    , r));
                }
            }
        }
        return retvat;
    }

    /**
     * Adds the entry only when the single-path overload returns one.
     */
    void CheckCleanupFile(ArrayList<Fileinfos> FIS, String Description, String FullPathFile) {
        Fileinfos fi = CheckCleanupFile(Description, FullPathFile);
        if (fi != null) {
           FIS.add(fi);
        }
    }



    /**
     * Returns null when the file is missing, or when it is marked ignored while the excludeIgnores
     * preference (default 1) hides ignored items.
     */
    Fileinfos CheckCleanupFile(String Description, String FullPathFile){
        Fileinfos retval=null;

        if (r.FileExists(FullPathFile)) {

            double sizeMB = r.GetFileSizeMB(FullPathFile);
            FileSize fs = new FileSize(FullPathFile, sizeMB, r);
            retval = new Fileinfos(Description, fs.FilenameOnly(), fs, 5);
            retval.ignoreThis = io.GetIgnore(retval);
            boolean hideignores = io.s.prefs.getInt("excludeIgnores", 1) > 0;
            if (!(retval.ignoreThis && hideignores)) {
                // Restores the checked state from the preference key remember: plus the item id.
                retval.checked = io.s.prefs.getInt("remember:" + retval.GetItemIdString(), 0) > 0;
                PackageInfo pinfo = pm.getPackageArchiveInfo(FullPathFile, PackageManager.GET_ACTIVITIES);
                if (pinfo != null) {
                    // Points sourceDir and publicSourceDir at the archive, so getApplicationIcon
                    // loads the icon from that file rather than from an installed app.
                    pinfo.applicationInfo.sourceDir = FullPathFile;
                    pinfo.applicationInfo.publicSourceDir = FullPathFile;
                    retval.Icon = pm.getApplicationIcon(pinfo.applicationInfo);
                }

            }else retval=null;

        }
        return retval;
    }

    /**
     * Guarded by the repository list's lock. Once listDataAppApk is filled, later calls return at
     * once without rescanning. Every path returns true.
     */
    public boolean GetAllFiles() {
        synchronized (repository.listDataAppApk) {
            if (repository.listDataAppApk.size() > 0) {
                return true;
            }
            List<String> findings = new ArrayList<String>();
            findings.add("/data/app/*");
            findings.add("/data/app-private/*");
            findings.add("/system/app/*");
            for (String vendorPath: Vendor.get(r).vendorSearchPathes)
                findings.add(vendorPath + "/*");
            // listDataAppApk needs no clearing, since it is empty at this point.
            repository.listSystemAppFreezed.clear();
            repository.listSystemAppApk.clear();
            repository.listAppOdex.clear();
            for (FileSize fs: FileSize.getFileList(r, findings)) {
                String file = fs.fullFileName();
                if (file.contains("hrome")) {
                    myLogger.LogInfo(file);
                }
                if (file.startsWith("/data/app/")) {
                    if (file.endsWith("odex")) {
                        repository.listAppOdex.add(fs);
                    } else {
                        repository.listDataAppApk.add(fs);
                    }
                } else if (file.startsWith("/data/app-private/")) {
                    if (file.endsWith("odex")) {
                        repository.listAppOdex.add(fs);
                    } else {
                        repository.listDataAppApk.add(fs);
                    }
                } else if (file.startsWith("/system/app/") || tools.startsWithOneOff(file, Vendor.get(r).vendorSearchPathes)) {
                    if (file.endsWith("odex")) {
                    	repository.listAppOdex.add(fs);
                    } else if (file.endsWith("_")) {
                    	repository.listSystemAppFreezed.add(fs);
                    } else {
                    	repository.listSystemAppApk.add(fs);
                    }
                }
            }

            findings.clear();
            findings.add("/data/data/*/lib");
            findings.add("/data/app-lib/*");
            for (FileSize fs: FileSize.GetFolderListWithSize(r, findings)) {
                // Skips library folders of 0.004 MB or less.
                if (fs.sizeMB() > 0.004) {
                    String file = fs.fullFileName();
                    if (file.startsWith("/data/data/")) {
                        // /data/data/com.x/lib gives com.x.
                        file = file.replace("/data/data/", "").replace("/lib", "");
                    } else if (file.startsWith("/data/app-lib/")) {
                        file = file.replace("/data/app-lib/", "");
                        int filelen = file.length();
                        int minuspos = filelen - 1;
                        // Drops a dash and one trailing character: com.x-1 gives com.x, while
                        // com.x-12 stays unchanged because the character checked is 1.
                        if (file.substring(minuspos - 1, minuspos).contains("-")) {
                            file = file.substring(0, minuspos - 1);
                        }
                    } else {
                        myLogger.LogInfo("path?" + file);
                    }
                    // Keeps each library owner name only once.
                    if (!repository.listDataAppLibs.contains(file)) {
                    	repository.listDataAppLibs.add(file);
                    }
                }
            }
            return true;
        }
    }
    /**
     * Fills the shared dex list once, under its lock. Later calls return at once while the list is
     * non-empty.
     */
    public void GetAllDalvikFiles() {
        synchronized (repository.listDalvikCacheDex) {
            if (repository.listDalvikCacheDex.size() > 0) {
                return;
            }
            List<String> pathes = new ArrayList<String>();
            pathes.add("/data/dalvik-cache/*@classes.dex");
            pathes.add("/cache/dalvik-cache/*@classes.dex");
            repository.listDalvikCacheDex.addAll(FileSize.getFileList(r, pathes));
        }
    }

    public String GetApknameFromDalvikFullPath(String DalvikFullPath){
        int startSubstring=0;
        if (DalvikFullPath.contains("mnt@asec@")) {
            return "";
        }
        String[] seachfor = {"@withoutlibs@", "@withlibs@", "@app@", "@app-private@", "mnt@asec@"};
        for (String find: seachfor) {
            startSubstring = DalvikFullPath.indexOf(find);
            if (startSubstring >= 0) {
                startSubstring = startSubstring + find.length();
                break;
            }
        }
        // When no marker matched, the last indexOf left -1, so the result is empty.
        if (startSubstring < 0) return "";
        int end = DalvikFullPath.indexOf("@classes.dex");
        if (startSubstring  >= 0 && end > startSubstring && end <= DalvikFullPath.length()) {
            return DalvikFullPath.substring(startSubstring, end);

        }
        return "";
    }

    public String GetApkFullPathFromDalvikString(FileSize DalvikFullPath){
        String DalvikStringOhneClassesDex=DalvikFullPath.FilenameOnly().replace("@classes.dex", "");
		return "/"+ DalvikStringOhneClassesDex.replace("@", "/");
    }

    /**
     * Liefert die dalvik-cache dex Dateien, deren apk nicht mehr existiert
     * oder deren apk bereits eine odex Datei hat.
     */
    public ArrayList<FileSize> GetUnusedDexFiles(List<FileSize> listDataAppApk,
                                              List<FileSize> listSystemAppApk) {
        ArrayList<FileSize> dextfiles = new ArrayList<>();

        // A dex file is listed when its derived APK path is missing, or when an odex beside it
        // exists, found by swapping .apk or .jar for .odex. For example /data/app/com.x.apk with
        // /data/app/com.x.odex present is listed.
        GetAllDalvikFiles();

        for (FileSize dalvikfile : repository.listDalvikCacheDex) {
            boolean kannweg = false;
            String DalvikFileOrginalFullPath = GetApkFullPathFromDalvikString(dalvikfile);
            if (!r.FileExists(DalvikFileOrginalFullPath)) {
                kannweg = true;
            } else {
                String DalvikFileOrginalFullPathOdex = DalvikFileOrginalFullPath.replace(".apk", ".odex").replace(".jar", ".odex");
                if (r.FileExists(DalvikFileOrginalFullPathOdex)) {
                    kannweg = true;
                }
            }
            if (kannweg) {
                // Each listed entry is a new FileSize built from the name and size of the cached
                // one.
                FileSize dex = new FileSize(dalvikfile.fullFileName(), dalvikfile.sizeMB(), r);
                dextfiles.add(dex);
            }
        }

        return dextfiles;
    }

    /**
     * Decides by name lookups in the repository lists instead of by file existence. Entries
     * without a recognised marker are skipped, and any exception ends the scan and returns what
     * was found so far.
     */
    public ArrayList<FileSize> GetUnusedDexFiles_old(List<FileSize> listDataAppApk,
                                              List<FileSize> listSystemAppApk) {
        ArrayList<FileSize> dextfiles = new ArrayList<FileSize>();

        try {
            GetAllDalvikFiles();

            for (FileSize DCF : repository.listDalvikCacheDex) {
                // eine dalvik cache Datei, deren apk nicht existiert oder odexed ist, darf gelöscht werden

                String thisApk = GetApknameFromDalvikFullPath(DCF.fullFileName());
                if (thisApk.length() > 0) {

                    boolean kannweg = false;
                    boolean appExist = repository.dataApkOrSysApkListContains(thisApk);
                    if (appExist) {
                        if ( repository.odexlistContains(thisApk) >= 0) {
                            kannweg = true;
                            myLogger.LogInfo("can removed because its odexed (apk:" + thisApk+" dalvik:"+DCF.fullFileName()+")");
                        }

                    } else {
                        kannweg = true;
                        myLogger.LogInfo("can removed because apk not found (apk:" + thisApk+" dalvik:"+DCF.fullFileName()+")");
                    }
                    if (kannweg) {
                        FileSize dex = new FileSize(DCF.fullFileName(),
                                DCF.sizeMB(), r);
                        dextfiles.add(dex);
                    }
                }

            }
        } catch (Exception ex) {
            myLogger.LogErr("cant splitt ", ex);
        }
        return dextfiles;
    }
    /**
     * Shows a dialog offering to send a log dump when the fatalerror preference is above 0.
     */
    protected void CheckForErrors() {

        boolean fatalerror = io.s.prefs.getInt("fatalerror", 0) > 0;

        if (fatalerror) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_con);
            builder.setMessage(R.string.an_error_is_occurred_send_a_logcat_dump_)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    final int id) {
                                    // The dump sender is told whether root access is available.
                                    DumpSender d = new DumpSender(_con,r, r
                                            .rootAccessOK());
                                    d.SendDumpMsg(
                                            r.GetSysInfoText(),
                                            _con.getString(R.string.please_descripe_your_problem_),
                                            _con.getString(R.string.send_mail_));
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    final int id) {
                                    // Reads the alert field, which is assigned below before the
                                    // dialog can be shown or clicked.
                                    alert.cancel();
                                    alert.dismiss();
                                }
                            });
            alert = builder.create();
            alert.show();
            // Resets the flag right after showing, so each recorded error brings up the dialog
            // only once.
            io.s.prefs.edit().putInt("fatalerror", 0).commit();
        }
    }

    /**
     * Kept as a field so the No button's listener can reach the dialog.
     */
    AlertDialog alert;
    Drawable SchoolIcon;
}
