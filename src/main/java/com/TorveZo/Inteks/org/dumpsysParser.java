/*
 * Reads the text of `dumpsys batterystats` and turns two of its sections into per-app figures. It
 * gets that text from a root shell, or, while a debugger is attached, from a saved file or a raw
 * resource. Partial wake lock durations are grouped by owner key, and estimated mAh are keyed by
 * Uid. The constructor does all the reading, and the public lookups only consult the two maps
 * filled then. Lookups try the numeric uid first, then "u0a" plus the app offset, then the package
 * name, and skip uid 0 and the system uid.
 */
package com.TorveZo.Inteks.org;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Process;

import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class dumpsysParser {

    /**
     * Owner key (the third token of a wake lock line, colons stripped) to that owner's locks;
     * cleared and refilled by ReadBatterystats.
     */
    HashMap<String, WakeLockList> wake_locks;
    /**
     * Owner key (the second token of a "Uid" line) to its raw third token, still carrying the
     * "mAh" suffix.
     */
    HashMap<String, String> mAh_usage;
    String _battstatts;
    private Context context;
    private root r;

    /**
     * Splits milliseconds into hours, minutes, seconds and ms, dropping zero parts; e.g. 3723004
     * gives "1h 2m 3s 4ms " with a trailing space, and 0 gives an empty string.
     */
    public static String formatMillis(long val) {
        StringBuilder buf = new StringBuilder(20);

        append(buf, "h ", (val / (3600000)));
        append(buf, "m ", (val % (3600000)) / (60000));
        append(buf, "s ", (val % (60000)) / 1000);
        append(buf, "ms ", (val % 1000));

        return buf.toString();
    }

    /**
     * Only values of 1 or more are written, so zero and negative parts vanish.
     */
    private static void append(StringBuilder tgt, String pfx, long val) {
        if (val >= 1) {
            tgt.append(val).append(pfx);
        }
    }

    public dumpsysParser(Context context, root r) {
        this.wake_locks = new HashMap<String, WakeLockList>();
        this.mAh_usage = new HashMap<String, String>();
        this.context = context;
        this.r = r;
        ReadBatterystats();
    }

    /**
     * Each section runs from its header line, which is included, to the first blank line. Any wake
     * lock line with fewer than four tokens throws.
     */
    void ReadBatterystats() {
        String _battstatts = ReadBatterystats_int();
        this.wake_locks.clear();
        for (String line : GetSection(_battstatts, "All partial wake locks:")) {
            String[] blocks = line.trim().split("\\n+|\\s+|\\t+");
            String key = blocks[2].replace(":", "");
            // The list is created on the first sighting of an owner, so later lines for the same
            // owner accumulate into it.
            if (!wake_locks.containsKey(key)) this.wake_locks.put(key, new WakeLockList());
            WakeLockList thisWakelocks = this.wake_locks.get(key);

            WakeLockName wl = new WakeLockName();
            wl.Name = blocks[3].replace(":", "");


            wl.DauerInMs = GetWakeLockDauer(line);

            thisWakelocks.wakeLocks.add(wl);
            // Keeps the owner's total as the sum of all its locks.
            thisWakelocks.DauerInMsAll += wl.DauerInMs;
        }

        this.mAh_usage.clear();
        for (String line : GetSection(_battstatts, "Estimated power use")) {
            // Only "Uid" lines carry a key and value here; other lines in the section are ignored.
            if (line.trim().startsWith("Uid")) {
                String[] blocks = line.trim().split("\\n+|\\s+|\\t+");
                this.mAh_usage.put(blocks[1].replace(":", ""), blocks[2]);
            }
        }
    }

    /**
     * Sums the unit-suffixed tokens that sit between the last ':' and the next '('; e.g. "1m 30s
     * 5ms (2 times)" gives 60000 + 30000 + 5 = 90005. It returns 0 without '('. A failure is
     * logged and keeps the sum so far.
     */
    long GetWakeLockDauer(String lined) {
        long resuit = 0;
        if (!lined.contains("(")) return 0;
        int start = lined.lastIndexOf(':') + 1;
        try {
            // duration text lies between the last ':' and the following '('
            String DauerString = lined.substring(start, lined.indexOf('(', start));
            for (String block : DauerString.trim().split("\\n+|\\s+|\\t+")) {
                // Testing "m" before "ms" is safe because "5ms" ends in 's', so it falls through
                // to the ms branch; tokens with no known suffix add nothing.
                if (block.endsWith("m")) {
                    resuit += Integer.parseInt(block.replace("m", "")) * 60 * 1000;
                } else if (block.endsWith("ms")) {
                    resuit += Integer.parseInt(block.replace("ms", ""));
                } else if (block.endsWith("s")) {
                    resuit += Integer.parseInt(block.replace("s", "")) * 1000;
                } else if (block.endsWith("h")) {
                    resuit += Integer.parseInt(block.replace("h", "")) * 60 * 60 * 1000;
                }
            }
        } catch (Exception exp) {
            myLogger.LogErr("kann wakelockdauer nicht parsen: " + lined, exp);
        }
        return resuit;
    }

    /**
     * Returns null for root, for the system uid, or when no key matches; e.g. uid 10057 tries
     * "10057", then "u0a57".
     */
    public WakeLockList getWakeLocks(PackageInfo pinfo) {
        WakeLockList list = null;
        if (pinfo.applicationInfo.uid == 0 || pinfo.applicationInfo.uid == Process.SYSTEM_UID) return list;
        if (this.wake_locks.containsKey("" + pinfo.applicationInfo.uid))
            list = this.wake_locks.get("" + pinfo.applicationInfo.uid);
        else if (this.wake_locks.containsKey("u0a" + (pinfo.applicationInfo.uid - Process.FIRST_APPLICATION_UID)))
            list = this.wake_locks.get("u0a" + (pinfo.applicationInfo.uid - Process.FIRST_APPLICATION_UID));
        else if (this.wake_locks.containsKey(pinfo.packageName))
            list = this.wake_locks.get(pinfo.packageName);

        return list;
    }

    /**
     * Returns 0 for root, for the system uid, for no match or on a parse failure.
     */
    public double GetMilliAmps(PackageInfo pinfo) {
        double resuit = 0;
        if (pinfo.applicationInfo.uid == 0 || pinfo.applicationInfo.uid == Process.SYSTEM_UID) return resuit;
        String val = "";
        if (this.mAh_usage.containsKey("" + pinfo.applicationInfo.uid))
            val = this.mAh_usage.get("" + pinfo.applicationInfo.uid).replace("mAh", "");
        else if (this.mAh_usage.containsKey("u0a" + (pinfo.applicationInfo.uid - Process.FIRST_APPLICATION_UID)))
            val = this.mAh_usage.get("u0a" + (pinfo.applicationInfo.uid - Process.FIRST_APPLICATION_UID)).replace("mAh", "");
        else if (this.mAh_usage.containsKey(pinfo.packageName))
            val = mAh_usage.get(pinfo.packageName).replace("mAh", "");
        else
            return resuit;

        try {
            // The German locale reads ',' as the decimal mark, so "12.5mAh" becomes "12,5", which
            // parses to 12.5.
            val = val.replace(".", ",");
            NumberFormat format = NumberFormat.getInstance(Locale.GERMAN);
            Number number = format.parse(val);
            resuit = number.doubleValue();
        } catch (ParseException e) {
            myLogger.LogErr("Parse mAh to double", e);
            resuit = 0;
        }

        return resuit;
    }

    /**
     * Writes the file that ReadBatterystats_int prefers when a debugger is attached.
     */
    public static void saveBattstats(root r) {
        suRes R = r.sexec("dumpsys batterystats > /sdcard/batterystats.txt");
        myLogger.LogInfo("Save Batterystatsresult: " + R.Result + R.Error);
    }

    /**
     * With a debugger attached it uses the saved file, or else the raw resource "batterystats";
     * otherwise it runs the live command as root.
     */
    private String ReadBatterystats_int() {
        suRes R = new suRes();
        if (Debug.isDebuggerConnected()) {
            if (this.r.FileExists("/sdcard/batterystats.txt")) {
                R.Result = this.r.Cat("/sdcard/batterystats.txt");

            } else {
                int ResId = this.context.getResources().getIdentifier("batterystats", "raw", this.context.getPackageName());
                InputStream res = this.context.getResources().openRawResource(ResId);
                BufferedReader resreader = new BufferedReader(new InputStreamReader(res));
                StringBuilder total = new StringBuilder();
                String line;
                try {
                    while ((line = resreader.readLine()) != null) {
                        total.append(line).append('\n');
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    resreader.close();
                } catch (IOException e) {
                }
                R.Result = total.toString();
            }
        } else {
            R = this.r.sexec("dumpsys batterystats");
        }

        return R.Result;
    }

    /**
     * Starts at the first occurrence of the header and stops before the first empty or
     * whitespace-only line; it returns an empty list if the header is absent.
     */
    private ArrayList<String> GetSection(String all, String section) {
        ArrayList<String> result = new ArrayList<String>();
        if (all.contains(section)) {
            for (String line : all.substring(all.indexOf(section)).split("\\n")) {
                if (line.trim().length() < 1) break;
                result.add(line);
            }
        }
        return result;
    }

    /**
     * One owner's wake locks together with their summed duration in ms.
     */
    class WakeLockList {
        long DauerInMsAll;
        List<WakeLockName> wakeLocks = new ArrayList<WakeLockName>();

        public String DauerInMsAllStr() {
            return formatMillis(this.DauerInMsAll);
        }
    }

    /**
     * A single wake lock's name and its parsed duration in ms.
     */
    class WakeLockName {
        long DauerInMs;
        String Name;

        public String DauerInMsStr() {
            return formatMillis(this.DauerInMs);
        }
    }
}
