/*
 * Collects frozen or disabled items into AppItems on a low-priority background thread, in three
 * passes. First, installed packages already flagged disabled are added whole. For every other
 * package, each service that is disabled at runtime while its manifest says enabled becomes its
 * own entry. Second, packages that only appear when uninstalled ones are included are added as
 * disabled. Third, APK files renamed with an .apk_ suffix in /system/app and the chosen vendor's
 * search paths are parsed as archives. Progress is reported at 30, 60 and 95, and stopme ends any
 * pass early, keeping what was already added.
 */
package com.TorveZo.Inteks.org;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Debug;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;

import java.util.ArrayList;
import java.util.List;

class SearchForFrozenTask extends myBaseAsyncTask {
    SearchForFrozenTask(myViewPagerAct con, ItemsAdapter adpt) {
        super(con, adpt);
    }



    //////////////////////////////////////////////////
    //this is the function that acutally does the work
    //this will be called in its own extra thread
    protected Void doInBackground(Void... params) {
        // The scan runs at minimum priority so it yields to other threads.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // With a debugger attached, exceptions escape doInBackground uncaught. Otherwise they are
        // logged and the fatalerror preference is set to 1, with commit writing it synchronously
        // before the task returns.
        if (Debug.isDebuggerConnected()) {
            FillListViewFunc(AppItems);
        } else try {
            FillListViewFunc(AppItems);
        } catch (Exception e) {
            myLogger.LogErr("FillListview", e);
            io.s.prefs.edit().putInt("fatalerror", 1).commit();
        }
        ;
        return null;
    }


    //////////////////////////////////////////
    // gets called after the work is done,
    // this will be called in the main thread
    protected void onPostExecute(final Void param1) {
        super.onPostExecute(param1);
        // Cleared only after the superclass has handled completion, so the frozen list counts as
        // current from then on.
        repository.frozenRefreshNeeded =false;
    }

    void FillListViewFunc(ArrayList<Fileinfos> FIS)  {


        int progessmax=100;
        // If the plain query returns nothing, it is repeated with GET_ACTIVITIES.
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        if  (packs.size()==0)
            packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);


        publishProgress(30,progessmax,R.string.frozen_apps);

        myLogger.LogInfo("get packages");

        for (PackageInfo pinfo : packs) {
            if (stopme) { return;}

            Fileinfos fi = new Fileinfos(pinfo);

            PackageInfo piff=null;
            try {
               // Disabled components and services are requested so the service array also holds
               // disabled ones. If the package cannot be found, piff stays null and the service
               // scan below is skipped.
               piff=pm.getPackageInfo(fi.packageName,PackageManager.GET_DISABLED_COMPONENTS|PackageManager.GET_SERVICES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (fi.packageName.contains("android.gms") )
                myLogger.LogInfo("check package " + fi.packageName);

            // A package already flagged disabled is listed once, labelled with its name plus
            // version, and continue skips its per-service scan.
            if (fi.isDisabled) {

                    FileSize fs = new FileSize(pinfo.applicationInfo.publicSourceDir,r);
                    fi.SetDataSystemPath(fs);
                    fi.ApkInfo= apkdescriptions.apkDatabase.checkApkInfo(fi);
                    fi.label = pm.getApplicationLabel(pinfo.applicationInfo).toString() +" "+ pinfo.versionName;
                    FIS.add(fi);
                    continue;
            }
            if  (piff!=null)
            if (piff.services!=null && piff.services.length>0)
            for (ServiceInfo si : piff.services) {
                // Only an explicit DISABLED setting counts as off; DEFAULT and ENABLED both give
                // true.
                boolean isEnabled =( pm.getComponentEnabledSetting(new ComponentName(fi.packageName, si.name)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED )? true:false;

                if(si.name.contains("used"))
                    myLogger.LogInfo("check package " +si.name );

                // A service is listed only when it is disabled at runtime but declared enabled.
                // For example, manifest enabled=true with setting DISABLED is added, while
                // manifest enabled=false is skipped even if its setting is DISABLED.
                if (!isEnabled && si.enabled) {

                    // Each such service gets a fresh entry, so one package can yield several
                    // entries, each carrying its own ServiceName.
                    fi = new Fileinfos(pinfo);

                    FileSize fs = new FileSize(pinfo.applicationInfo.publicSourceDir,r);
                    fi.SetDataSystemPath(fs);

                    fi.ServiceName = si.name;
                    fi.isDisabled = true;
                    fi.ApkInfo= apkdescriptions.apkDatabase.checkApkInfo(fi);
                    // For package com.a.b and service com.a.b.SyncService, the label becomes
                    // SyncService.
                    fi.label = SearchForTasksTask.CleanupServiceName(pm, fi.packageName, si.name);

                    FIS.add(fi);
                }
            }
        }






        // This query includes uninstalled packages. The inner loop compares names
        // case-insensitively against packs, so only packages missing from the first list are added
        // here.
        List<PackageInfo> packsun = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        if (packsun.size() > 0)
            for (PackageInfo pinfo : packsun) {
                if (stopme) { return;}
                boolean schondrin=false;
                for (PackageInfo PPI : packs) {
                    if (PPI.packageName.equalsIgnoreCase(pinfo.packageName))
                    {
                        schondrin=true;
                        break;
                    }
                }
                if(pinfo.packageName.contains("mobeam"))
                    myLogger.LogInfo("beam");

                if (!schondrin) {
                    Fileinfos fi = new Fileinfos(pinfo);
                    fi.isDisabled = true;
                    // publicSourceDir can be null for these packages, and then no file path is
                    // attached.
                    if (pinfo.applicationInfo.publicSourceDir!=null) {
                        FileSize fs = new FileSize(pinfo.applicationInfo.publicSourceDir,r);
                        fi.SetDataSystemPath(fs);
                    }
                    fi.ApkInfo= apkdescriptions.apkDatabase.checkApkInfo(fi);
                    fi.label = pm.getApplicationLabel(pinfo.applicationInfo).toString() +" "+ pinfo.versionName;;
                    FIS.add(fi);
                }
            }

        publishProgress(60, progessmax, R.string.frozen_apps);

        // Cleared first so repeated scans do not pile up old entries.
        repository.listSystemAppFreezed.clear();
        repository.listSystemAppFreezed.addAll(FileSize.getFileList(r, "/system/app/*.apk_") );

        // Vendor.get caches its choice; vendor paths are scanned only when that choice reports
        // useVendor.
        if (Vendor.get(r).useVendor)
            for (String path:Vendor.get(r).vendorSearchPathes)
                repository.listSystemAppFreezed.addAll(FileSize.getFileList(r, path + "/*.apk_") );

        for (int i = 0; i < repository.listSystemAppFreezed.size(); i++) {
            FileSize fapp = repository.listSystemAppFreezed.get(i);

            if (stopme) { return;}


            // Each file is parsed with GET_ACTIVITIES first and with no flags if that fails; a
            // file that neither call can read is skipped.
            PackageInfo Pi = pm.getPackageArchiveInfo(fapp.fullFileName(), PackageManager.GET_ACTIVITIES);
            if (Pi==null)
                Pi = pm.getPackageArchiveInfo(fapp.fullFileName(), 0);

            if  (Pi!=null)
            {
                Fileinfos fi =new Fileinfos(Pi);
                fi.SystemPath=fapp;
                fi.ApkInfo= apkdescriptions.apkDatabase.checkApkInfo(fi);
                // Archive info carries no source paths, so both are set to the file before
                // getApplicationLabel reads the label from it.
                Pi.applicationInfo.sourceDir=fapp.fullFileName();
                Pi.applicationInfo.publicSourceDir=fapp.fullFileName();
                fi.label =pm.getApplicationLabel(Pi.applicationInfo).toString() +" "+ Pi.versionName;
                FIS.add(fi);

            }
        }

        myLogger.LogInfo("sort");
        // Only progress is reported here; this method does not sort FIS itself.
        publishProgress(95, progessmax, R.string.sorting);
    }


}
