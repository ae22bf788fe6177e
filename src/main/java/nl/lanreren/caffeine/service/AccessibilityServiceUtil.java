/*
 * Tells whether an accessibility service is enabled by parsing the system's secure setting, not by
 * asking the accessibility manager.
 */
package nl.lanreren.caffeine.service;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityServiceUtil {

	/**
	 * True when the secure setting lists the service as enabled; its entries are "package/class",
	 * joined by ':'.
	 */
	public static boolean isAccessibilityServiceOn(Context context, String packageName, String className) {
		String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (enabledServices == null) {
			return false;
		}
		ComponentName service = new ComponentName(packageName, className);
		for (String enabledService : TextUtils.split(enabledServices, ":")) {
			// Comparing ComponentNames matches both the short form "pkg/.Cls" and the full form
			// "pkg/pkg.Cls". An entry that cannot be parsed gives null and simply does not match.
			if (service.equals(ComponentName.unflattenFromString(enabledService))) {
				return true;
			}
		}
		return false;
	}
}
