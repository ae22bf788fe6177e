/*
 * Switches the service's active state as charging starts and stops, provided the USB preference is
 * set. Each broadcast's plug type is reduced to a yes or no for the preferred charger type, and
 * SetActive is called only when that answer differs from the last one seen.
 */
package nl.lanreren.caffeine.intent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import nl.lanreren.caffeine.service.CaffeineService;

public final class BatteryChangedIntentReceiver extends BroadcastReceiver {
	private final CaffeineService service;
	
	private final SharedPreferences prefs;
	
	/**
	 * Starts false, so a first broadcast while unplugged does nothing. It is updated even while
	 * the preference is off, so turning the preference on takes effect only at the next plug
	 * change.
	 */
	private boolean lastKnownPluggedState = false;
	
	public BatteryChangedIntentReceiver(CaffeineService service) {
		this.service = service;
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

		boolean is_connected = shouldActivateForPlugState(plugType);
		if (is_connected != lastKnownPluggedState) {
			lastKnownPluggedState = is_connected;
			boolean active_on_usb = prefs.getBoolean("caffeine_enable_usb_preference", false);

			if (active_on_usb) {
				service.SetActive(is_connected);
			}
		}
	}
	
	/**
	 * With "ac_charger", a USB plug gives false; with "usb_port", an AC plug gives false. Any
	 * other value, such as the default "any", gives true for any positive plug type.
	 */
	private boolean shouldActivateForPlugState(int plugState) {
		boolean shouldActivate = true;
		String preferencePlugState = prefs.getString("caffeine_enable_usb_type_preference", "any");
		if ("ac_charger".equals(preferencePlugState)) {
			if (BatteryManager.BATTERY_PLUGGED_AC != plugState) {
				shouldActivate = false;
			}
		} else if ("usb_port".equals(preferencePlugState)) {
			if (BatteryManager.BATTERY_PLUGGED_USB != plugState) {
				shouldActivate = false;
			}
		} else if (plugState <= 0) {
			shouldActivate = false;
		}
		
		return shouldActivate;
	}
}
