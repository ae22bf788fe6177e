/*
 * Records the package of the app that last produced a window-state change, and other code reads it
 * through the static getter. Only window-state events are subscribed to. Events from the system UI
 * package are ignored, so the status bar and notification shade do not replace the tracked app,
 * and the value resets to empty when the service is destroyed.
 */
package nl.lanreren.caffeine.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class CaffeineAccessibilityService extends AccessibilityService {

    private final String TAG = CaffeineAccessibilityService.class.getName();

    private static String activeApplicationPackage = "";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = determineEventTypes();
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        // Events of the same type are delivered at most once per 100 ms.
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int determineEventTypes() {
        return AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if(!"com.android.systemui".equals(event.getPackageName())) {
            // String concatenation turns a null package name into the text "null" rather than a
            // null reference.
            activeApplicationPackage = "" + event.getPackageName();
        }

    }

    @Override
    public void onInterrupt() {
        // No action specified...
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activeApplicationPackage="";
    }

    public static String getActiveApplicationPackage() {
        return activeApplicationPackage;
    }


}
