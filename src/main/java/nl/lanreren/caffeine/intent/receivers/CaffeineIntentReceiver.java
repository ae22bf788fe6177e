/*
 * Dispatches the app's own broadcast actions and boot completion. Enable and disable start or stop
 * CaffeineService; activate, deactivate, toggle and refresh go through the static
 * CaffeineServiceState; the monitor-app actions edit the pipe-separated package list in default
 * shared preferences. Any other action falls through with no effect.
 */
package nl.lanreren.caffeine.intent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.intent.Intents;
import nl.lanreren.caffeine.service.CaffeineService;
import nl.lanreren.caffeine.service.CaffeineServiceState;

public class CaffeineIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (Intents.ACTION_ENABLE.equals(action)) {
			context.startService(new Intent(context, CaffeineService.class));
		} else if (Intents.ACTION_DISABLE.equals(action)) {
			context.stopService(new Intent(context, CaffeineService.class));
		} else if (Intents.ACTION_ACTIVATE.equals(action)) {
			CaffeineServiceState.setActive(true);
		} else if (Intents.ACTION_DEACTIVATE.equals(action)) {
			CaffeineServiceState.setActive(false);
		} else if (Intents.ACTION_REFRESH.equals(action)) {
			CaffeineServiceState.refreshNotification();
		} else if (Intents.ACTION_TOGGLE.equals(action)) {
			// Toggle decides from whether the wake lock is held right now, so an activate followed
			// by a toggle deactivates.
			boolean shouldActivate = !CaffeineServiceState.IsWakeLockHeld();
			CaffeineServiceState.setActive(shouldActivate, true, context);
		} else if (Intents.ACTION_MONITOR_APP_ADD.equals(action)) {
			// Add and delete share one handler, which checks the action again to choose between
			// them.
			handleMonitorApp(context, intent);
		} else if (Intents.ACTION_MONITOR_APP_DELETE.equals(action)) {
			handleMonitorApp(context, intent);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			handleBootCompleted(context);
		}
	}

	/**
	 * Starts the service at boot only when the run-at-boot preference is set. The activate-at-boot
	 * preference, false by default, is passed as the initial status.
	 */
	private void handleBootCompleted(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean run_at_boot = prefs.getBoolean("caffeine_runatboot_preference", false);
		final boolean active_at_boot = prefs.getBoolean("caffeine_activateatboot_preference", false);
		
		if (run_at_boot) {
			CaffeineServiceState.startServiceWithStatus(context, active_at_boot);
		}
	}
	
	private void handleMonitorApp(final Context context, final Intent intent) {
		final String packageName = intent.getStringExtra(Intents.EXTRA_MONITORED_APP);
		if (packageName == null || packageName.length() == 0) {
			return;
		}
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean modified = false;
		List<String> activatePackages = getPackagesFromPreference(sharedPreferences);
		if (Intents.ACTION_MONITOR_APP_ADD.equals(intent.getAction())) {
			// Adding a package already in the list changes nothing and shows no toast, so this
			// path never stores duplicates.
			if (!activatePackages.contains(packageName)) {
				activatePackages.add(packageName);
				modified = true;
				
				Toast toast = Toast.makeText(context, R.string.caffeine_add_application_toast, Toast.LENGTH_LONG);
		        toast.show();
			}
		} else if (Intents.ACTION_MONITOR_APP_DELETE.equals(intent.getAction())) {
			// remove reports whether the package was present, so only a real removal rewrites the
			// preference; the removal toast is shown in either case.
			modified = activatePackages.remove(packageName);
			
			Toast toast = Toast.makeText(context, R.string.caffeine_remove_application_toast, Toast.LENGTH_LONG);
	        toast.show();
		}
		
		if (modified) {
			// Joins the list with "|" and no trailing separator, so ["a", "b"] is stored as "a|b",
			// the format that getPackagesFromPreference splits.
			StringBuilder saveString = new StringBuilder("");
			for (String activatePackage : activatePackages) {
				if (saveString.length() > 0) {
					saveString.append("|");
				}
				saveString.append(activatePackage);
			}
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("caffeine_enabled_applications", saveString.toString());
			// commit writes synchronously before the notification refresh and notifies any
			// preference listeners registered for this key.
			editor.commit();
			
			CaffeineServiceState.refreshNotification();
		}
	}
	
	/**
	 * Splits on a literal pipe, escaped because split takes a regex. The result is copied into an
	 * ArrayList because Arrays.asList is fixed-size and would reject the add and remove calls
	 * above.
	 */
	private List<String> getPackagesFromPreference(final SharedPreferences sharedPreferences) {
		String[] packages = sharedPreferences.getString("caffeine_enabled_applications", "").split("\\|");
		return new ArrayList<String>(Arrays.asList(packages));
	}
}
