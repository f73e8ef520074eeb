/*
 * runAllTest returns true without running any checks.
 */
package com.TorveZo.Inteks.org;

import com.Elvazo.Inteks.org.myLogger;

public class myTestClass {
    public static boolean runAllTest(myLogger l) {
        return true;

    }
}
