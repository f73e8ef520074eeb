/*
 * Native graphics mode makes drawing the decor view into a Bitmap produce real pixels. Each tab
 * waits for its search, then for DataInfoText to begin with Data:, then one more second of
 * main-looper time. Only then is it printed and drawn, so the screenshot shows the settled list.
 */
package com.TorveZo.Inteks.org;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README: mvn -q test -Dtest=StartApp): lays the phone with a data app, a system app and a
 * dead data folder, launches the manifest's launcher, then shows each tab once its search is done, prints
 * its list and saves a screenshot as tab-<n>.png in the build directory.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		Phone.lay();
		for (String[] a : new String[][] { { "/data/app/com.example.notes-1.apk", "com.example.notes", "Notes" }, { "/system/app/Email.apk", "com.android.email", "Email" } })
			Phone.install(a[1], Phone.pad(Phone.apk(a[0], a[1], a[2], true), 100000));
		Phone.fill("/data/data/com.example.gone/cache.bin", 20000);
		Phone.running(null, 0);
		// the app's process id is the host's: this JVM's own, so the menu's Quit ends the program
		ShadowProcess.setPid(Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));

		ActivityController<myViewPagerAct> main = LaunchTest.launch();
		main.pause().resume();
		myViewPagerAct m = main.get();
		File dir = new File("target");
		for (int tab = 0; tab < 6; tab++) {
			m.setCurrentTabPage(tab);
			Phone.waitForSearch(m);
			Phone.until(5000, () -> ((TextView) m.findViewById(R.id.DataInfoText)).getText().toString().startsWith("Data:"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("Tab " + (tab + 1) + ": " + Phone.pager(m).getAdapter().getPageTitle(tab));
			ItemsAdapter list = m.GetAdapterForPage(tab);
			// list may be null for a tab without an adapter; that tab then prints only its title.
			for (int i = 0; list != null && i < list.getCount(); i++)
				System.out.println(String.format("  %s (%s) %.2f MB", list.getItem(i).label, list.getItem(i).packageName, list.getItem(i).SizeMB()));
			View root = m.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size. createBitmap throws if either side
			// is zero.
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			FileOutputStream out = new FileOutputStream(new File(dir, "tab-" + (tab + 1) + ".png"));
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}
}
