/*
 * Holds one candidate vendor app location: mount point, destination, search paths and remount
 * commands; useVendor is true unless the boolean constructor sets it.
 */
package com.TorveZo.Inteks.org;

import java.util.ArrayList;
import java.util.List;

class VendorPlace {
    public VendorPlace(boolean b) {
        useVendor=b;
    }

    public VendorPlace() {

    }


    public boolean needAuto =false;
    boolean useVendor=true;
    String vendorMount=null;
    boolean vendorWithSymlinks;
    String vendorDestPath="";
    List<String> vendorSearchPathes = new ArrayList<String>();
    public String InitCmd;
    public String InitCmd2;
}
