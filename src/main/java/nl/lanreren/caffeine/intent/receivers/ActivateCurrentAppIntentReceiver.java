/*
 * Receiver bound to one CaffeineService that starts activation for the current foreground app, and
 * prompts the user about the accessibility service when no foreground app can be detected.
 */
package nl.lanreren.caffeine.intent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.service.AccessibilityServiceUtil;
import nl.lanreren.caffeine.service.CaffeineAccessibilityService;
import nl.lanreren.caffeine.service.CaffeineService;

public class ActivateCurrentAppIntentReceiver extends BroadcastReceiver {
	private final CaffeineService service;
	
	public ActivateCurrentAppIntentReceiver(CaffeineService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		service.activateDuringCurrentActivity();
		
		// On Lollipop and later, an empty package from the accessibility service means no
		// foreground app is known. The toast appears only if the check for this package's
		// accessibility service also fails, so a user who already enabled it is not prompted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "".equals(CaffeineAccessibilityService.getActiveApplicationPackage())) {
			if(!AccessibilityServiceUtil.isAccessibilityServiceOn(service, "nl.lanreren.caffeine", CaffeineAccessibilityService.class.getName())) {
				Toast toast = Toast.makeText(service, service.getString(R.string.enableAccessibilityNotificationToast), Toast.LENGTH_LONG);
		        toast.show();
			}
		}
	}
}
