/*
 * Robolectric tests for turning the wake lock on while a chosen app is in front. A window-change
 * accessibility event marks a package as being in front, and each test waits for the once-a-second
 * monitor to act on it. The tests cover the activation and its notification text, and a manual
 * deactivate that holds until the app leaves. They also cover the monitor-current-app, add and
 * remove broadcasts that edit the stored package list, and the parser of the accessibility
 * setting. The package in front is static, and the base class resets it after each test.
 */
package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import nl.lanreren.caffeine.service.AccessibilityServiceUtil;
import nl.lanreren.caffeine.service.CaffeineAccessibilityService;
import nl.lanreren.caffeine.service.CaffeineService;

public class AppMonitorTest extends CaffeineTestCase {
	/**
	 * The chosen packages are stored under caffeine_enabled_applications as one pipe-joined
	 * string.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static void bringToFront(String packageName) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(packageName);
		// Feeds the event to a newly set up accessibility service, which is the path the system
		// takes when an app comes to the front. The recorded package is static, so it outlives
		// this service object.
		Robolectric.setupService(CaffeineAccessibilityService.class).onAccessibilityEvent(event);
	}

	/** Lets the monitor, which looks once a second, see the app in front at least once. */
	private static void waitForMonitor() throws InterruptedException {
		idle();
		// Waits just over two seconds so that at least one whole poll runs after the event, even
		// if a tick was just missed. Idling before and after runs the work posted on both sides of
		// the wait.
		Thread.sleep(2100);
		idle();
	}

	@Test
	public void activatesWhileAChosenAppIsInFront() throws Exception {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.example.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		maps.applicationInfo.nonLocalizedLabel = "Maps";
		// Installing the package with a label lets the notification name the app.
		shadowOf(app.getPackageManager()).installPackage(maps);
		prefs.edit().putString("caffeine_enabled_applications", "com.example.maps").commit();
		CaffeineService service = enableService();
		bringToFront("com.example.maps");
		waitForMonitor();
		assertTrue(service.IsWakeLockHeld());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The text is the "active for" string followed by the app's label. 307657230 is the fixed
		// id the tests use to look up the service's notification.
		assertEquals(app.getString(R.string.notification_active_for) + " Maps",
				shadowOf(manager).getNotification(307657230).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// An app that is not on the list coming to the front makes the monitor release the lock.
		bringToFront("com.example.mail");
		waitForMonitor();
		assertFalse(service.IsWakeLockHeld());
	}

	@Test
	public void deactivationSkipsTheAppUntilItLeaves() throws Exception {
		prefs.edit().putString("caffeine_enabled_applications", "com.example.maps").commit();
		CaffeineService service = enableService();
		bringToFront("com.example.maps");
		waitForMonitor();
		// A manual deactivate while the chosen app is still in front must not be undone by the
		// next poll.
		app.sendBroadcast(new Intent("nl.lanreren.caffeine.deactivate"));
		waitForMonitor();
		assertFalse(service.IsWakeLockHeld());

		// Leaving the app and coming back ends the skip, so the next poll takes the lock again.
		bringToFront("com.example.mail");
		waitForMonitor();
		bringToFront("com.example.maps");
		waitForMonitor();
		assertTrue(service.IsWakeLockHeld());
	}

	@Test
	public void currentAppButtonMonitorsTheAppInFront() throws Exception {
		CaffeineService service = enableService();
		bringToFront("com.example.mail");
		// The accessibility event has recorded mail as the app in front, so this broadcast makes
		// mail monitored and the next poll takes the lock.
		app.sendBroadcast(new Intent("nl.lanreren.caffeine.monitor_app_current"));
		waitForMonitor();
		assertTrue(service.IsWakeLockHeld());
	}

	@Test
	public void currentAppButtonAsksForTheAccessibilityService() {
		enableService();
		// No accessibility service is enabled in this test, so the receiver answers with a toast
		// asking the user to enable it.
		app.sendBroadcast(new Intent("nl.lanreren.caffeine.monitor_app_current"));
		idle();
		assertEquals(app.getString(R.string.enableAccessibilityNotificationToast), ShadowToast.getTextOfLatestToast());
	}

	private void sendMonitorApp(String action, String packageName) {
		app.sendBroadcast(new Intent(action).putExtra("nl.lanreren.caffeine.monitored.package", packageName));
		idle();
	}

	@Test
	public void addAndRemoveKeepTheAppList() {
		sendMonitorApp("nl.lanreren.caffeine.monitor_app_add", "a.b");
		sendMonitorApp("nl.lanreren.caffeine.monitor_app_add", "c.d");
		assertEquals(app.getString(R.string.caffeine_add_application_toast), ShadowToast.getTextOfLatestToast());
		// Adding a.b a second time, and then an empty package, leaves the list as "a.b|c.d". Only
		// the two real additions show a toast.
		sendMonitorApp("nl.lanreren.caffeine.monitor_app_add", "a.b");
		sendMonitorApp("nl.lanreren.caffeine.monitor_app_add", "");
		assertEquals("a.b|c.d", prefs.getString("caffeine_enabled_applications", null));
		assertEquals(2, ShadowToast.shownToastCount());

		sendMonitorApp("nl.lanreren.caffeine.monitor_app_delete", "a.b");
		// Removing x.y, which is not on the list, leaves c.d in place.
		sendMonitorApp("nl.lanreren.caffeine.monitor_app_delete", "x.y");
		assertEquals("c.d", prefs.getString("caffeine_enabled_applications", null));
		assertEquals(app.getString(R.string.caffeine_remove_application_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accessibilityServiceRecordsTheAppInFrontButSystemUi() {
		bringToFront("com.example.maps");
		// A system UI window coming up must not replace the app recorded as being in front.
		bringToFront("com.android.systemui");
		assertEquals("com.example.maps", CaffeineAccessibilityService.getActiveApplicationPackage());
	}

	@Test
	public void accessibilityCheckReadsTheEnabledServices() {
		String service = CaffeineAccessibilityService.class.getName();
		assertFalse(AccessibilityServiceUtil.isAccessibilityServiceOn(app, "nl.lanreren.caffeine", service));
		// Two entries joined by ':'. The first is in short form and from another package, so the
		// match must come from the second.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.example/.Reader:nl.lanreren.caffeine/" + service);
		assertTrue(AccessibilityServiceUtil.isAccessibilityServiceOn(app, "nl.lanreren.caffeine", service));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"nl.lanreren.caffeine/.service.CaffeineAccessibilityService");
		assertTrue(AccessibilityServiceUtil.isAccessibilityServiceOn(app, "nl.lanreren.caffeine", service));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"nl.lanreren.caffeine/" + service + "Other");
		assertFalse(AccessibilityServiceUtil.isAccessibilityServiceOn(app, "nl.lanreren.caffeine", service));
	}
}
