/*
 * Builds the list of running apps and services in AppItems by merging four sources:
 * ActivityManager's running services, per-process CPU lines from dumpsys cpuinfo, the ps process
 * table and ActivityManager's running app processes. AddToList is the single merge point. It finds
 * or creates one entry per package or per service, then adds CPU usage, distinct PIDs and memory
 * to it, so sources that report the same process add to the same entry. The dumpsys parser is
 * rebuilt at the start of each run because AddToList reads it for every new entry, and the static
 * runningServices list is refilled with the service class names seen. CleanupServiceName is also
 * used by the frozen-app scan.
 */
package com.TorveZo.Inteks.org;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.List;

public class SearchForTasksTask extends myBaseAsyncTask {
    SearchForTasksTask(Context myViewPagerAct, ItemsAdapter adpt) {
        super(myViewPagerAct, adpt);
    }

    ///////////////////////////////
    //Variables
    ///////////////////////////////
    ActivityManager AM = (ActivityManager) _con.getSystemService(Context.ACTIVITY_SERVICE);
    dumpsysParser dumpsys;
    /**
     * Static and public, so all instances share it; each run clears and refills it.
     */
    public static List<String> runningServices = new ArrayList<String>();
    //////////////////////////////////////////////////
    //this is the function that acutally does the work
    //this will be called in its own extra thread

    protected Void doInBackground(Void... params) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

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
        repository.TasksRefreshNeeded = false;
    }


    //uses ps command to filter active apps
    void FillListViewFunc(ArrayList <Fileinfos>FIS) {





        // Must be built before any AddToList call, because AddToList reads dumpsys for each new
        // entry.
        runningServices.clear();
        dumpsys = new dumpsysParser(_con,r);

        // Asks for at most 1000 running services.
        List<ActivityManager.RunningServiceInfo> runServices = AM.getRunningServices(1000);


        publishProgress(10, 100, "Services");


        if (runServices != null) {
            for (ActivityManager.RunningServiceInfo rapi : runServices) {

                String serviceName = rapi.service.getClassName();

                runningServices.add(serviceName);

                // Passing memMB 0 makes AddToList read this pid's memory from
                // getProcessMemoryInfo.
                AddToList(FIS,rapi.service.getPackageName(), serviceName, rapi.pid,0,0);
            }
        }

        publishProgress(30, 100, "Processes");

        suRes suResult = r.sexec("dumpsys cpuinfo");


        // A line like "12% 1234/com.example.app: 8% user" gives usage 12.0 from the text before
        // the first '%', and the package from between the first '/' and the first ':'. A
        // non-numeric prefix throws NumberFormatException and is skipped silently; other parse
        // errors are logged.
        for (String line : suResult.Result.split("\n")) {
            try {
                if (line.length() != 0 && !line.contains("Load:") && !line.contains("CPU usage")) {
                    int proz = line.indexOf('%');
                    int slash = line.indexOf('/');
                    int dopp = line.indexOf(':');

                    String sUsage = line.subSequence(0, proz).toString().trim(); //wie viel %
                    float usage = Float.parseFloat(sUsage);

                    // Processes at 0% are not merged.
                    if (usage > 0) {
                        String packagename = line.subSequence(slash + 1, dopp).toString();
                        AddToList(FIS, packagename, null, 0, 0, usage);

                    }
                }
            } catch (NumberFormatException e) {
            } catch (Exception exp) {
                myLogger.LogErr("cant parse ps output", exp);
            }
        }

        suResult = r.sexec("ps");
        for (String line : suResult.Result.split("\n")) {
            try {
                // Skips the header line and any line mentioning kworker or daemonsu.
                if (line.contains("kworker") || line.contains("USER") || line.contains("daemonsu")) continue;

                String[] blocks = line.split("\\s+|\\t+");

                // Only 9-column rows are used: column 2 is the pid, column 5 is read as kilobytes
                // and column 9 is the process name. For example, "u0_a12 1234 321 900000 20480
                // ffff 0 S com.example:remote" gives pid 1234, 20480/1024 = 20.0 MB and package
                // com.example.
                if (blocks.length == 9) {
                    String packageblock = blocks[8];
                    String sPid = blocks[1];

                    Double memMB = Integer.parseInt(blocks[4]) / 1024.;
                    int pid = Integer.parseInt(sPid);

                    String[] Packageblocks = packageblock.split(":");



                    // Any ":suffix" on the process name is dropped, so a package's extra processes
                    // merge into the package entry, each with its own pid and memory.
                    String packagename = Packageblocks[0];


                    if (Packageblocks.length > 1) {
                        String serviceName = Packageblocks[1];
                    }

                    AddToList(FIS, packagename, null, pid, memMB, 0);
                }
            } catch (Exception exp) {
                myLogger.LogErr("cant parse ps output", exp);
            }
        }


        List<ActivityManager.RunningAppProcessInfo> runningApps = AM.getRunningAppProcesses();

        publishProgress(50, 100, "Apps");

        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo rapi : runningApps) {
                for (String pks : rapi.pkgList) {
                    // Every package loaded into a process is merged with that process's pid.
                    AddToList(FIS, pks, null, rapi.pid, 0, 0);
                }
            }
        }


        publishProgress(75, 100, "Memory");

        // sortvalue is reset to 0 for every entry; the if guards only the log line.
        for (Fileinfos fi : FIS) {
            if (fi.packageName.contains("TorveZo"))
                myLogger.LogInfo("cleanup");
                fi.sortvalue = 0;

        }
        publishProgress(85, 100, "Refresh");


    }


    /**
     * Drops the leading dot-separated segments the service name shares with the package name.
     * Package com.foo.app with service com.foo.app.sync.Worker gives sync.Worker, while a service
     * outside the package namespace, such as org.x.Svc, stays whole.
     */
    public static String CleanupServiceName(PackageManager pm,String pksName, String servName) {

        String[] pksblocks = pksName.split("\\.");
        String[] servblocks = servName.split("\\.");

        int i;
        for (i = 0; i < pksblocks.length; ++i) {
            if (!pksblocks[i].equals(servblocks[i]))
                break;
        }
        String result = "";

        for (int o = i; o < servblocks.length; ++o) {
            result += (result.length() > 0 ? "." : "") + servblocks[o];
        }

        return result;
    }



    // adds a new entry for the package or service, or updates the existing one with pid, memory and cpu usage
    void AddToList(ArrayList <Fileinfos>FIS, String packageName, String serviceName, int pid, double memMB, float usage) {

        try {

            // When serviceName is null, only package-level entries (no ServiceName) match, by
            // package name; otherwise entries match by ServiceName.
            Fileinfos fi = null;
            for (Fileinfos thisFI : FIS) {
                if (serviceName == null && thisFI.ServiceName == null && thisFI.packageName.equals(packageName)) {
                    fi = thisFI;
                    break;
                }
                if (serviceName != null && thisFI.ServiceName.equals(serviceName)) {
                    fi = thisFI;
                    break;
                }
            }


            if (fi == null) {

                PackageInfo pinfo;

                // If the package cannot be resolved, nothing is added and this call's usage and
                // memory are dropped.
                try {
                    pinfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                } catch (Exception e) {
                    myLogger.LogInfo("no package: " + packageName);
                    return;
                }


                fi = new Fileinfos();
                fi.packageName = packageName;
                fi.UID = pinfo.applicationInfo.uid;
                fi.CpuMAh=dumpsys.GetMilliAmps(pinfo);
                fi.wakelocks=dumpsys.getWakeLocks(pinfo);



                // Service entries are hidden and labelled with the shortened service name; package
                // entries get the app label plus autorun and hibernation state.
                if (serviceName != null) {

                    fi.ServiceName = serviceName;
                    fi.label = CleanupServiceName(pm, fi.packageName, fi.ServiceName);
                    fi.visible=false;
                }

                else {

                    if (pinfo == null)
                        fi.label = packageName;
                    else

                        fi.label = pm.getApplicationLabel(pinfo.applicationInfo).toString();
                    fi.hasAuto= autoruns.getPackageAutorunsEnabled(pm,fi);
                    fi.isHibernated = HibernateCheckService.GetHibernate(_con, r, packageName);
                }

                // The APK location decides which path field is set: /system goes to SystemPath and
                // /data to DataPath.
                if (pinfo!=null) {
                    String source = pinfo.applicationInfo.sourceDir;
                    if (source != null) {
                        if (source.startsWith("/system")) {
                            fi.SystemPath = new FileSize(source, 0, r);
                        } else if (source.startsWith("/data")) {
                            fi.DataPath = new FileSize(source, 0, r);
                        } else
                            myLogger.LogInfo("no source");
                    } else
                        myLogger.LogInfo("no source");
                }

                fi.ApkInfo= apkdescriptions.apkDatabase.checkApkInfo(fi);

                // Entries that GetIgnoreRun rejects are not added to FIS. Because the search above
                // only looks in FIS, each later call for them builds a new object.
                if (!io.GetIgnoreRun(fi))
                    FIS.add(fi);
            }

            // CPU percentages add up across calls; two cpuinfo lines of 12% and 3% for one package
            // give 15.
            if (usage > 0)
                fi.CpuUsage += usage;


            // Memory is added once per distinct pid, so a process seen by both the service list
            // and ps is counted once. With memMB 0, total PSS in kilobytes is read and divided by
            // 1024; for example, 51200 kB adds 50 MB.
            if (!fi.PIDs.contains(pid)) {
                fi.PIDs.add(pid);
                if (memMB==0)
                   fi.MemoryMB += AM.getProcessMemoryInfo(new int[]{pid})[0].getTotalPss()/1024.f;
                else {
                    fi.MemoryMB += memMB;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while merging is logged, and only this item is skipped.
            myLogger.LogErr("SearchForTasks",e);
        }
    }


}
