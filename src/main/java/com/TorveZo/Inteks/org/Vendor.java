/*
 * Lists the known places where preinstalled vendor apps may live and picks the one this device
 * uses. The static block fills Places in priority order. get() takes the first place whose mount
 * point appears in the mount output (or that has no mount point) and whose destination path
 * exists, then caches it in useThisVendor for all later calls. If none match, the cached value is
 * a VendorPlace with useVendor false, so callers skip vendor scanning.
 */
package com.TorveZo.Inteks.org;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;

import java.util.ArrayList;
import java.util.List;

public  class Vendor {
    public static List<VendorPlace> Places = new ArrayList<VendorPlace>();
    static {
        VendorPlace VP = new VendorPlace();
        VP.vendorSearchPathes.add("/system/vendor/app");
        VP.vendorDestPath="/system/vendor/app";
        VP.vendorMount="/system/vendor";
        // Two remount commands: one with noatime and nodiratime options, one plain.
        VP.InitCmd  ="mount -o rw,remount,noatime,nodiratime auto "+ VP.vendorMount;
        VP.InitCmd2 ="mount -o rw,remount  "+ VP.vendorMount ;
        Places.add(VP);

        // No vendorMount is set, so get() only checks that /system/priv-app exists.
        VendorPlace VP1 = new VendorPlace();
        VP1.vendorSearchPathes.add("/system/priv-app");
        VP1.vendorDestPath="/system/priv-app";
        Places.add(VP1);

        VendorPlace VP2 = new VendorPlace();
        VP2.vendorMount="/vendor";
        VP2.InitCmd  ="mount -o rw,remount,noatime,nodiratime auto "+VP2.vendorMount;
        VP2.InitCmd2 ="mount -o rw,remount "+VP2.vendorMount;
        VP2.vendorSearchPathes.add("/vendor/app");
        VP2.vendorDestPath="/vendor/app";
        Places.add(VP2);

        // This place and the next both use /custpack. This one wins whenever
        // /custpack/app/withlibs exists, because get() stops at the first match.
        VendorPlace VP3 = new VendorPlace();
        VP3.vendorMount = "/custpack";
        VP3.InitCmd  ="mount -o rw,remount,noatime,nodiratime auto "+VP3.vendorMount;
        VP3.InitCmd2 ="mount -o rw,remount "+VP3.vendorMount;
        VP3.vendorDestPath = "/custpack/app/withlibs";
        VP3.vendorSearchPathes.add("/custpack/app/withlibs");
        VP3.vendorSearchPathes.add("/custpack/app/withoutlibs");

        Places.add(VP3);


        VendorPlace VP4 = new VendorPlace();
        VP4.vendorMount="/custpack";
        VP4.InitCmd  ="mount -o rw,remount,noatime,nodiratime auto "+VP4.vendorMount;
        VP4.InitCmd2= "mount -o rw,remount "+VP4.vendorMount;
        VP4.vendorDestPath="/custpack/app/unremoveable/withlibs/";
        VP4.vendorSearchPathes.add("/custpack/app/removeable/withlibs");
        VP4.vendorSearchPathes.add("/custpack/app/removeable/withoutlibs");
        VP4.vendorSearchPathes.add("/custpack/app/unremoveable/withlibs");
        VP4.vendorSearchPathes.add("/custpack/app/unremoveable/withoutlibs");
        Places.add(VP4);


        // No search paths are set, so a scan over vendorSearchPathes finds nothing here even when
        // this place is chosen.
        VendorPlace VP5 = new VendorPlace();
        VP5.vendorDestPath="/preload/symlink/system/app";
        VP5.vendorMount="/preload";
        VP5.InitCmd  ="mount -o rw,remount,noatime,nodiratime auto "+VP5.vendorMount;
        VP5.InitCmd2=   "mount -o rw,remount "+VP5.vendorMount;
        VP5.vendorWithSymlinks=true;
        Places.add(VP5);


        VendorPlace VP6 = new VendorPlace();
        VP6.vendorDestPath="/cache/symlink/system/app";
        VP6.vendorMount="/cache";
        // The /cache and /flex commands also chmod the mount point to 755 after remounting.
        VP6.InitCmd  ="mount -o rw,remount,noatime,nodiratime auto "+VP6.vendorMount + "; {busybox} chmod 755 '"+VP6.vendorMount+"'";
        VP6.InitCmd2= "mount -o rw,remount "+VP6.vendorMount+ "; {busybox} chmod 755 '"+VP6.vendorMount+"'";
        VP6.needAuto=true;
        VP6.vendorWithSymlinks=true;
        Places.add(VP6);


        VendorPlace VP7 = new VendorPlace();
        VP7.vendorDestPath="/flex/symlink/system/app";
        VP7.vendorMount="/flex";
        VP7.InitCmd  ="mount -o rw,remount,noatime,nodiratime auto "+VP7.vendorMount+ "; {busybox} chmod 755 '"+VP7.vendorMount+"'";
        VP7.InitCmd2= "mount -o rw,remount "+VP7.vendorMount+ "; {busybox} chmod 755 '"+VP7.vendorMount+"'";
        VP7.needAuto=true;
        VP7.vendorWithSymlinks=true;
        VP7.vendorSearchPathes.add("/flex/app");
        Places.add(VP7);




    }
    /**
     * Set once by get() and never reset, so the choice holds for as long as the class stays
     * loaded.
     */
    static VendorPlace useThisVendor;

    static VendorPlace get(root rootHelper ) {
        if (useThisVendor == null) {
            if (rootHelper != null) {
                // A non-null fallback with useVendor false. It is kept when no place matches, so
                // later calls do not rescan.
                useThisVendor = new VendorPlace(false);
                String mount = rootHelper.shexec("mount").Result;
                for (VendorPlace P : Places) {
                    // A substring test on the lower-cased mount output, so /vendor also matches
                    // any line containing /system/vendor.
                    if (P.vendorMount==null || (mount.toLowerCase().contains(P.vendorMount)) )
                    if (rootHelper.FileOrDirectoryExists(P.vendorDestPath)) {
                        useThisVendor = P;
                        break;
                    }
                }
            } else {
                // Without a root helper nothing is cached and null is returned, so the next call
                // tries again.
                myLogger.LogErr("Vendor Init r=null!!");
            }
        }
        return useThisVendor;
    }


}
