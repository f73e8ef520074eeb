/*
 * Force-stops every package marked as hibernated, a few seconds after the screen turns off. On
 * creation the service registers a HibernateCheckReciver for screen-off. That receiver starts the
 * service again with the DoHibernate extra, and onStartCommand then schedules DoHibernate on a
 * timer. The marked packages are kept as one file per package, named after it, in the hibernates
 * folder under TorveZoDir. GetAllHibernates reads these lazily into the static _hibernateList
 * cache; SetHibernate writes or deletes a file and clears that cache.
 */
package com.TorveZo.Inteks.org;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HibernateCheckService extends IntentService {
       private Timer filtertimer;
       /**
        * Static, so each onCreate replaces the reference with a newly registered receiver.
        */
       static BroadcastReceiver mReceiver;

       public HibernateCheckService() {
              super("nobody");
       }

       public HibernateCheckService(String name) {
              super(name);
       }

       @Override
       public void onCreate() {
              super.onCreate();
              IntentFilter filter = new IntentFilter();
              filter.addAction(Intent.ACTION_SCREEN_OFF);

              mReceiver = new HibernateCheckReciver();
              // Registered at runtime because screen-off is delivered only to receivers registered
              // in code.
              registerReceiver(mReceiver, filter);
       }

       @Override
       public int onStartCommand(Intent intent, int flags, int startId) {
              // START_STICKY lets the system recreate the service after it is killed, possibly
              // with a null intent, which the check below skips.
              int result = START_STICKY;
              if (intent != null) {
                     if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                           if (intent.hasExtra("DoHibernate")) {
                                  // Cancelling a pending timer first means several screen-off
                                  // events within five seconds lead to a single run.
                                  if (filtertimer != null) {
                                         filtertimer.cancel();
                                         filtertimer = null;
                                  }
                                  filtertimer = new Timer();
                                  filtertimer.schedule(new TimerTask() {
                                         
                                         @Override
                                         public void run() {
                                                // Runs on the Timer thread, so the root shell work
                                                // stays off the main thread.
                                                root rootShell=new root(HibernateCheckService.this);
                                                DoHibernate(HibernateCheckService.this,rootShell);
                                         }
                                  }, 5 * 1000);
                           }
              }
              return result;
       }

       @Override
       public void onDestroy() {
              if (filtertimer != null)
                     filtertimer.cancel();
              super.onDestroy();
       }

       @Override
       protected void onHandleIntent(Intent intent) {
       }

       /**
        * Reads the list once and force-stops each package in turn; an empty or missing folder does
        * nothing.
        */
       public static void DoHibernate(Context con, root rootShell) {

              List<String> list = GetAllHibernates(con,rootShell);
              for (String hb : list) {
                     HibernateApp(rootShell, hb);
              }

       }

       protected static void HibernateApp(root rootShell, String pack) {
              // Without root access the package keeps running and nothing is logged.
              if (rootShell.rootAccessOK()) {
                     String cmd = ("am force-stop " + FileSize.shellQuote(pack));
                     suRes sr = rootShell.sexec(cmd);
                     myLogger.LogInfo(pack + "(hibernated):" + sr.Result + ":"
                                  + sr.Error);
              }
       }

       /**
        * Adds or removes the package's file only when its listed state differs, so repeated calls
        * change nothing. Adding also stops the app at once. The item's isHibernated flag is set
        * either way.
        */
       public static void SetHibernate(Context con,root rootShell,Fileinfos fi, boolean dowhat){
              String HibernateID=fi.packageName;
              String FullDestFileName = AppHibernateDirPath(con,rootShell) + "/" + HibernateID;
              if (dowhat){
                     if (GetHibernate(con,rootShell,HibernateID)==false){
                           rootShell.sEcho("hibernate", FullDestFileName);
                           // Clearing the cache makes the next GetAllHibernates rescan the folder
                           // and see the new file.
                           _hibernateList=null;
                           HibernateApp(rootShell, fi.packageName);
                     }
              } else {
                     if (GetHibernate(con,rootShell,HibernateID)){
                           DeleteFile(rootShell,FullDestFileName);
                           _hibernateList=null;
                     }
              }
              fi.isHibernated=dowhat;
       }
       static boolean DeleteFile(root rootShell, String Fullpath) {
              String cmd = ("{busybox} rm -f '" + Fullpath + "'");
              myLogger.LogInfo(cmd);
              suRes result = rootShell.sexec(cmd);
              // Any error output from the shell counts as failure and returns the logger's result.
              if (result.Error.compareTo("") != 0) {
                     return myLogger.LogErr(result.Error);
              } else {
                     return true;
              }
       }

      
     
       public static String AppHibernateDirPath(Context con,root rootShell) {
              IOBase iob=new IOBase(con, rootShell);
              String AppHibernatePathDir;
              // Without a base folder the path stays empty and no folder is created.
              if (iob.TorveZoDir().length()==0)
                     AppHibernatePathDir= "";
              else {
                     AppHibernatePathDir= iob.TorveZoDir() + "/hibernates";
                     rootShell.CheckCreateDir(AppHibernatePathDir);// nur wenn
                                                                                   // nötig
              }
              return AppHibernatePathDir;
       }

       
       static List<String> _hibernateList;
       public static boolean IsAnyHibernnate(Context con,root rootShell){
              List<String> list=GetAllHibernates(con,rootShell);
              return list.size()>0;             
       }
       static List<String> GetAllHibernates(Context con,root rootShell) {
              // A missing folder or unreadable listing still caches an empty list, so the folder
              // is not checked again until SetHibernate clears the cache.
              if (_hibernateList==null){
                     FileSize ignPath = new FileSize(AppHibernateDirPath(con,rootShell), rootShell);
                     if (ignPath.Exists()) {
                           List<FileSize> ignFiles = ignPath.getFileList("");
                           if (ignFiles != null) {
                                  _hibernateList = new ArrayList<String>();
                                  for (FileSize fs : ignFiles) {
                                         // Only the file name is kept; it is the package name
                                         // SetHibernate used.
                                         _hibernateList.add(fs.FilenameOnly());
                                  }
                           }
                     }
                     if (_hibernateList==null) _hibernateList = new ArrayList<String>();
              }
              return _hibernateList;
       }

       
       public static boolean GetHibernate(Context con,root rootShell,String packagename){
              List<String> list = GetAllHibernates(con,rootShell);
              return list.contains(packagename);               
    }
}
