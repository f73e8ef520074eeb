/*
 * Before each listed query, the lines in pm's state file are replayed into Robolectric's package
 * manager, and then Robolectric answers. A real phone keeps this state in its own service instead.
 * If the file is missing or unreadable, nothing is replayed and Robolectric's answer stands. Lines
 * with other first words are ignored.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stands in for the phone's package manager service, which on a phone is one state with its pm tool:
 * before the host's package manager (Robolectric's) answers the app, the state that stubs/bin/pm keeps in
 * /data/system/pm.state is applied to it: the packages and components that pm enabled or disabled, and
 * the packages that pm installed, read from their apk at the path pm gave them. What the host already
 * knows stays as it is unless pm changed it. Registered in robolectric.properties.
 */
@Implements(ApplicationPackageManager.class)
public class ShadowPhonePackageManager extends ShadowApplicationPackageManager {
	static final String STATE = "/data/system/pm.state";

	@Implementation
	public List<PackageInfo> getInstalledPackages(int flags) {
		syncWithPm();
		return super.getInstalledPackages(flags);
	}

	@Implementation
	protected List<ApplicationInfo> getInstalledApplications(int flags) {
		syncWithPm();
		return super.getInstalledApplications(flags);
	}

	@Implementation
	protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		syncWithPm();
		return super.getPackageInfo(packageName, flags);
	}

	@Implementation
	protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		syncWithPm();
		return super.getApplicationInfo(packageName, flags);
	}

	@Implementation
	protected int getComponentEnabledSetting(ComponentName componentName) {
		syncWithPm();
		return super.getComponentEnabledSetting(componentName);
	}

	/** Applies each line of pm's state: "enabled|disabled <package>[/<class>]", "installed <package> <where> <apk>". */
	void syncWithPm() {
		synchronized (ShadowPhonePackageManager.class) {
			List<String> lines;
			try {
				lines = Files.readAllLines(Paths.get(STATE));
			} catch (Exception e) {
				return;
			}
			for (String line : lines) {
				String[] w = line.split(" ");
				if (w[0].equals("installed"))
					installFromApk(w[1], w[3]);
				else if (w[0].equals("enabled") || w[0].equals("disabled")) {
					int state = w[0].equals("enabled") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
					ComponentName component = ComponentName.unflattenFromString(w[1]);
					if (component != null)
						super.setComponentEnabledSetting(component, state, 0);
					else
						super.setApplicationEnabledSetting(w[1], state, 0);
				}
			}
		}
	}

	/** Registers the package as read from its apk, unless the host already has it at that path; an update keeps the uid and system flag. */
	void installFromApk(String packageName, String apk) {
		PackageInfo known = null;
		try {
			known = super.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (known != null && apk.equals(known.applicationInfo.sourceDir))
			return;
		PackageInfo pi = super.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
		if (pi == null)
			return;
		ApplicationInfo ai = pi.applicationInfo;
		ai.sourceDir = ai.publicSourceDir = apk;
		ai.dataDir = "/data/data/" + packageName;
		ai.uid = known != null ? known.applicationInfo.uid : nextUid();
		if (known != null && (known.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			ai.flags |= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		if (apk.startsWith("/mnt/asec/"))
			ai.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		getDeletedPackages().remove(packageName);
		installPackage(pi);
	}

	/** The first app uid above all that the host knows, as a phone gives a new package. */
	int nextUid() {
		int uid = android.os.Process.FIRST_APPLICATION_UID;
		for (PackageInfo pi : super.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES))
			if (pi.applicationInfo != null)
				uid = Math.max(uid, pi.applicationInfo.uid + 1);
		return uid;
	}
}
