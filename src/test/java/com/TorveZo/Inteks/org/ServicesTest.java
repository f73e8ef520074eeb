/*
 * Runs the app's background work on a laid-out device. A boot broadcast must start
 * checkCacheRightsService and then HibernateCheckService. The first writes preboot.txt and
 * restores libraries from a .backup folder. HibernateCheckService force-stops a hibernated app
 * after the screen goes off, and AutoCleanup removes only dead folders remembered as always
 * checked. Each service is built with a ServiceController and fed the intent the app itself
 * started, and asynchronous results are awaited with Phone.until.
 */
package com.TorveZo.Inteks.org;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** The boot receiver and the three services, started as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	Application app;

	@Before
	public void setUp() {
		Phone.lay();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bootStartsBothServicesAndRestoresAppLibs() {
		// A library placed under the -1.backup folder must reappear under -1 once the first
		// service has run.
		Phone.write("/data/app-lib/com.example.libs-1.backup/libfoo.so", "lib");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.idle();
		// Both starts come from the one broadcast, and they are read back in the order they were
		// made.
		Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
		assertEquals(checkCacheRightsService.class.getName(), first.getComponent().getClassName());
		assertEquals(HibernateCheckService.class.getName(), second.getComponent().getClassName());

		// The first service runs with the very intent the receiver sent. Its result arrives later,
		// so preboot.txt is polled for up to 60 seconds.
		Robolectric.buildService(checkCacheRightsService.class, first).create().startCommand(0, 1);
		Phone.until(60000, () -> new File("/sdcard/preboot.txt").exists());
		assertEquals("ok\n", Phone.sh("cat /sdcard/preboot.txt"));
		assertEquals("lib", Phone.sh("cat /data/app-lib/com.example.libs-1/libfoo.so"));
	}

	@Test
	public void hibernatedAppIsForceStoppedFiveSecondsAfterScreenOff() {
		// The file under hibernates marks com.example.sleepy for hibernation. com.example.awake
		// has no such file and must keep running.
		Phone.write("/sdcard/.TorveZo_Backup/hibernates/com.example.sleepy", "hibernate");
		int pid = Phone.process("com.example.sleepy"), other = Phone.process("com.example.awake");
		try {
			Intent boot = new Intent(app, HibernateCheckService.class).putExtra("BootComplete", "BootComplete");
			ServiceController<HibernateCheckService> sc = Robolectric.buildService(HibernateCheckService.class, boot).create().startCommand(0, 1);
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			Phone.idle();
			long off = System.currentTimeMillis();
			// Screen off makes the app start the service again, and that intent is delivered to
			// the same instance as start id 2. Timing starts here, so the 4800 ms bound leaves
			// some slack below five seconds.
			sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
			Phone.until(20000, () -> !Phone.alive(pid));
			assertFalse("force-stopped", Phone.alive(pid));
			assertTrue("after 5 s", System.currentTimeMillis() - off >= 4800);
			assertTrue("an app not hibernated keeps running", Phone.alive(other));
		} finally {
			Phone.sh("kill " + pid + " " + other);
		}
	}

	@Test
	public void autoCleanupCleansTheAlwaysCheckedItems() {
		Phone.fill("/data/data/com.dead.gone/f", 20000);
		Phone.fill("/data/data/com.dead.kept/f", 20000);
		// The preference remember:4com.dead.gone set to 1 is what marks that folder as always
		// checked. com.dead.kept has no entry and must remain.
		new settings(app).prefs.edit().putInt("remember:4com.dead.gone", 1).commit();
		ServiceController<AutoCleanup> sc = Robolectric.buildService(AutoCleanup.class, new Intent(app, AutoCleanup.class)).create().startCommand(0, 1);
		// The service stops itself when done, so that is the signal polled for, up to 60 seconds,
		// before the folders are checked.
		assertTrue(Phone.until(60000, () -> shadowOf(sc.get()).isStoppedBySelf()));
		assertFalse("the always-checked dead folder is cleaned", new File("/data/data/com.dead.gone").exists());
		assertTrue(new File("/data/data/com.dead.kept/f").exists());
		assertNull("notification 2 cancelled", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
	}
}
