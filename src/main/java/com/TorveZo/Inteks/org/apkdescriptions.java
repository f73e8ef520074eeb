/*
 * Description records for APKs, services and packages, looked up in the static table mad by
 * lower-cased name.
 */
package com.TorveZo.Inteks.org;

import java.util.Hashtable;

public class apkdescriptions {
    public static class apkDatabase {
        public String apk;
        public String decr;
        public int safe;
        public int safeToOdex;
        public int dontStop;
        public boolean apkdesc;


       /**
        * A service entry is looked up by its service name, any other entry by package name. On a
        * miss, the lower-cased ApkNameOrgInfo name is tried; null comes back if that also misses
        * or if mad is null.
        */
       public static apkDatabase checkApkInfo(Fileinfos fi)
        {
            apkDatabase APD=null;

            if (mad!=null) {

                if (fi.isService() ) {
                    if (mad.containsKey(fi.ServiceName.toLowerCase()))
                        return mad.get(fi.ServiceName.toLowerCase());
                }
                else
                if  (fi.packageName!=null)
                    if ( mad.containsKey(fi.packageName.toLowerCase()) )
                        return mad.get(fi.packageName.toLowerCase());
                String ApkName=fi.ApkNameOrgInfo().toLowerCase();
                if ( mad.containsKey(ApkName) )
                    APD=mad.get(ApkName);

            }
        return APD;
        }

        public apkDatabase(String apkOrPackageName,String decr,int safe)
        {
            apk =apkOrPackageName;
            this.decr=decr;
            this.safe=safe;
            safeToOdex=0;
        }
        public apkDatabase(String apkOrPackageName,String decr,int safe,int safeToOdex)
        {
            apk =apkOrPackageName;
            this.decr=decr;
            this.safe=safe;
            this.safeToOdex=safeToOdex;
        }

        /**
         * Keys must be lower case, since every lookup lower-cases its name first.
         */
        public static Hashtable<String,apkDatabase> mad;

    }


}
