/*
 * Polls the foreground app once a second on an AsyncTask background thread and tells the listener,
 * on the UI thread, when a monitored app comes to the front or leaves it. Monitored apps are the
 * pipe-separated preference list, kept current by the preference listener, plus one package set on
 * demand by monitorCurrentApplication. skipMonitorCurrentApplication suppresses reports for the
 * app in front until another app appears. The volatile fields are shared between the polling
 * thread and the callers.
 */
package nl.lanreren.caffeine.monitor;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import nl.lanreren.caffeine.service.CaffeineAccessibilityService;

public class CaffeineAppMonitor extends AsyncTask<String, String, Void> implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int MONITOR_DELAY_MS = 1000;
	private final Context context;
	private final AppMonitorListener listener;
	
	private volatile List<String> monitorPackages;
	
	private volatile String monitorPackage = "";
	
	private volatile String skipMonitorPackage = "";
	
	/**
	 * True when no deactivation is owed. onProgressUpdate clears it after reporting an app and
	 * calls appDeactivated only on the first empty report after that, so the listener hears one
	 * deactivation per visit.
	 */
	private volatile boolean deactivationNotified = true;
	
	public CaffeineAppMonitor(Context context) {
		this(context, null);
	}
	
	public interface AppMonitorListener {
		public void appActivated(final String packageName, final boolean manuallyMonitored);
		
		public void appDeactivated();
		
		public void appSkipped(final String skippedPackage);
	}
	
	public CaffeineAppMonitor(Context context, AppMonitorListener listener) {
		this.context = context;
		this.listener = listener;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
        monitorPackages = getPackagesFromPreference(prefs);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		while (!isCancelled()) {
			// With no listener nothing is published, which lets onProgressUpdate call appActivated
			// without a null check.
			if (listener != null && (monitorPackages.size() > 0 || monitorPackage.length() > 0)) {
				final String activeApplication = getActiveApplicationPackage(context);
				// While the skipped app stays in front, nothing is published and
				// deactivationNotified is set, so leaving that app later produces no
				// appDeactivated call.
				if (skipMonitorPackage.equals(activeApplication)) {
					monitorPackage = "";
					deactivationNotified = true;
				} else {
					skipMonitorPackage = "";
					if (monitorPackages.contains(activeApplication)) {
						publishProgress(activeApplication);
					} else if (monitorPackage.equals(activeApplication)) {
						publishProgress(activeApplication);
					} else {
						publishProgress("");
					}
	
					// The one-off package lasts only while that app stays in front. For example,
					// calling monitorCurrentApplication in app X, switching to Y, then returning
					// to X does not reactivate for X.
					if (!monitorPackage.equals(activeApplication)) {
						monitorPackage = "";
					}
				}
			}
			
			try {
				Thread.sleep(MONITOR_DELAY_MS);
			} catch (InterruptedException ex) {
				break;
			}
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		String packageName = values[0];
		boolean appIsActive = packageName.length() > 0;
		if (appIsActive) {
			// An app counts as manual when it is not in the preference list, meaning it was
			// reached through the one-off monitorPackage.
			boolean manuallyMonitored = !monitorPackages.contains(packageName);
			listener.appActivated(packageName, manuallyMonitored);
		} else if (!deactivationNotified && listener != null) {
			listener.appDeactivated();
		}
		
		deactivationNotified = !appIsActive;
	}
	
	public void monitorCurrentApplication() {
		skipMonitorPackage = "";
		monitorPackage = getActiveApplicationPackage(context);
	}
	
	/**
	 * Requires a non-null listener, which is called directly.
	 */
	public void skipMonitorCurrentApplication() {
		skipMonitorPackage = getActiveApplicationPackage(context);
		listener.appSkipped(skipMonitorPackage);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getActiveApplicationPackage(Context context) {
		String activeApplicationPackage = "";
		// From API 20 the accessibility service supplies the package; earlier versions read the
		// top activity of the most recent running task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			activeApplicationPackage = CaffeineAccessibilityService.getActiveApplicationPackage();
		} else {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
			if (taskInfo != null && taskInfo.size() > 0) {
				ComponentName componentInfo = taskInfo.get(0).topActivity;
				activeApplicationPackage = componentInfo.getPackageName();
			}
		}
		
		return activeApplicationPackage;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("caffeine_enabled_applications".equals(key)) {
			monitorPackages = getPackagesFromPreference(sharedPreferences);
		}
	}
	
	private List<String> getPackagesFromPreference(final SharedPreferences sharedPreferences) {
		String[] packages = sharedPreferences.getString("caffeine_enabled_applications", "").split("\\|");
		return Arrays.asList(packages);
	}
}
