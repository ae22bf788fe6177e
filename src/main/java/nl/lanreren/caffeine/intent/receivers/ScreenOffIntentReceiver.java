/*
 * On each broadcast it receives, deactivates the given CaffeineService when its wake lock is held
 * and the screen-deactivate preference, true by default, is set.
 */
package nl.lanreren.caffeine.intent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import nl.lanreren.caffeine.service.CaffeineService;

public class ScreenOffIntentReceiver extends BroadcastReceiver {
	private final CaffeineService service;
	
	public ScreenOffIntentReceiver(CaffeineService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The preference is read on every broadcast, so a change applies without re-registering.
		final boolean should_deactivate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("caffeine_screen_deactivate_preference", true);
		if (should_deactivate && service.IsWakeLockHeld()) {
			service.SetActive(false);
		}
	}
}
