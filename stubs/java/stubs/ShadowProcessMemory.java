/*
 * Reads this machine's /proc, not a phone's. Unlike Android, which fills every memory category,
 * this puts the whole PSS into otherPss only.
 */
package stubs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.util.Scanner;

/**
 * Stands in for the phone's per-process memory (ActivityManager.getProcessMemoryInfo), which the
 * host (Robolectric) answers with null: each pid's PSS in KB from this machine's
 * /proc/<pid>/smaps_rollup, 0 for a pid that is gone. The rest stays the host's activity manager.
 * Registered in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			try (Scanner s = new Scanner(new File("/proc/" + pids[i] + "/smaps_rollup"))) {
				while (s.hasNextLine()) {
					String line = s.nextLine();
					if (line.startsWith("Pss:"))
						infos[i].otherPss = Integer.parseInt(line.replaceAll("[^0-9]", ""));
				}
			} catch (Exception e) {
			}
		}
		return infos;
	}
}
