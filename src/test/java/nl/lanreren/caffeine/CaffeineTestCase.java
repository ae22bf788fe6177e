package nl.lanreren.caffeine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Set;

import nl.lanreren.caffeine.service.CaffeineAccessibilityService;
import nl.lanreren.caffeine.service.CaffeineService;
import nl.lanreren.caffeine.service.CaffeineServiceState;

/**
 * Runs the app's services the way Android does: a service the app asked to start is created and
 * started from that intent, one the app asked to stop is destroyed. The app's static state is
 * cleared after each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CaffeineTestCase {
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The one service instance of this test; null while none is running.
	 */
	private ServiceController<CaffeineService> running;

	protected static void idle() {
		// Runs the work queued on the main looper, such as broadcasts sent with sendBroadcast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs an app with the given label, as the package manager lists it. */
	protected ApplicationInfo install(String packageName, CharSequence label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		return info.applicationInfo;
	}

	/** Clicks a preference of the activity's list, as a tap on its row does. */
	protected static void clickPreference(android.preference.PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		Preference preference = activity.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity and clicks every row that holds this preference object.
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Starts the service the app asked Android to start last, or hands it the new start. */
	protected CaffeineService startRequestedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// The service is created only once; later starts reuse it, as Android delivers a new start
		// to a service that is already running.
		if (running == null) {
			running = Robolectric.buildService(CaffeineService.class, intent).create();
		}
		running.withIntent(intent).startCommand(0, 1);
		idle();
		return running.get();
	}

	/** Switches the service on through the app's own receiver. */
	protected CaffeineService enableService() {
		app.sendBroadcast(new Intent("nl.lanreren.caffeine.enable"));
		idle();
		return startRequestedService();
	}

	/** Destroys the running service, as Android does when the app asked to stop it. */
	protected void stopRequestedService() {
		// Does nothing unless the app asked to stop a service and one is running.
		if (shadowOf(app).getNextStoppedService() != null && running != null) {
			running.destroy();
			running = null;
			idle();
		}
	}

	@After
	public void clearAppState() throws Exception {
		// Destroys the service so that it lets go of what it holds before the next test.
		if (running != null) {
			running.destroy();
		}
		// These static fields outlive a test within the same JVM. The field names must match
		// CaffeineServiceState and CaffeineAccessibilityService, or getDeclaredField throws.
		Field listeners = CaffeineServiceState.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((Set<?>) listeners.get(null)).clear();
		Field activePackage = CaffeineAccessibilityService.class.getDeclaredField("activeApplicationPackage");
		activePackage.setAccessible(true);
		activePackage.set(null, "");
	}
}
