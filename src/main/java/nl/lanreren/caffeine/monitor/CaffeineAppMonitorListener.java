/*
 * Turns the monitor's callbacks into service state changes and keeps a CaffeineAppMonitorStatus
 * for the app behind the current activation. An app report activates the service. appDeactivated
 * switches the service off only when the recorded status is active for an app and the wake lock is
 * held.
 */
package nl.lanreren.caffeine.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import nl.lanreren.caffeine.service.CaffeineServiceState;

public class CaffeineAppMonitorListener implements CaffeineAppMonitor.AppMonitorListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private CaffeineAppMonitorStatus status = new CaffeineAppMonitorStatus(false);
	
	public CaffeineAppMonitorListener(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void appActivated(String packageName, boolean manually) {
		CaffeineAppMonitorStatus newStatus = new CaffeineAppMonitorStatus(true, packageName, manually);
		
		boolean isDirty = true;
		// The && chain stops at the first test, so getPackageName, which is null for a status
		// built with one argument, is compared only when both statuses are active for an app.
		if (status.isCaffeineActiveForApp() == newStatus.isCaffeineActiveForApp() &&
				status.isManuallyMonitored() == newStatus.isManuallyMonitored() &&
				status.getPackageName().equals(newStatus.getPackageName())) {
			isDirty = false;
		}
		
		status = newStatus;
		
		// If the lock is not held, the service is activated. Otherwise the notification is
		// refreshed only when the package or the manual flag changed, so repeated one-second
		// reports of the same app cause no work.
		if (!CaffeineServiceState.IsWakeLockHeld()) {
			CaffeineServiceState.setActive(true);
		} else if (isDirty) {
			CaffeineServiceState.refreshNotification();
		}
	}

	@Override
	public void appDeactivated() {
		if (status.isCaffeineActiveForApp() && CaffeineServiceState.IsWakeLockHeld()) {
			CaffeineServiceState.setActive(false);
		}
		
		status = new CaffeineAppMonitorStatus(false);
	}

	@Override
	public void appSkipped(String skipMonitorPackage) {
		// Clears the status without touching the service, so a later appDeactivated will not
		// switch the service off.
		status = new CaffeineAppMonitorStatus(false);
	}
	
	public CaffeineAppMonitorStatus getStatus() {
		return status;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("caffeine_enabled_applications".equals(key)) {
			if (status.isCaffeineActiveForApp()) {
				List<String> activatePackages = getPackagesFromPreference(sharedPreferences);
				// Updates the flag in place, so adding the active app to the list or removing it
				// from there is reflected at once.
				status.setManuallyMonitored(!activatePackages.contains(status.getPackageName()));
			}
	 	}
	}
	
	private List<String> getPackagesFromPreference(final SharedPreferences sharedPreferences) {
		String[] packages = sharedPreferences.getString("caffeine_enabled_applications", "").split("\\|");
		return Arrays.asList(packages);
	}
}
