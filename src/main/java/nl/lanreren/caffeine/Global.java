/*
 * Holds the app's shared string constants in one final class so other classes refer to them by
 * name. The donation helpers in this document read KEY_LICENSE_PUBLIC_KEY_BASE64 from it each time
 * they build an IabHelper.
 */
package nl.lanreren.caffeine;

/**
 * Holds only static final String fields and no mutable state, so it works as a namespace.
 */
public final class Global {

    // App keys
    public static final String KEY_PREFERENCE_ENABLE = "caffeine_enable_preference";
    public static final String KEY_PREFERENCE_DEACTIVATE_SCREENOFF = "caffeine_screen_deactivate_preference";
    public static final String KEY_PREFERENCE_ACTIVATEATBOOT = "caffeine_activateatboot_preference";
    public static final String KEY_PREFERENCE_ACTIVE = "caffeine_active_preference";
    public static final String KEY_PREFERENCE_ACTIVATE_PACKAGES = "caffeine_enabled_applications";
    public static final String KEY_PREFERENCE_RUNATBOOT = "caffeine_runatboot_preference";
    public static final String KEY_PREFERENCE_ACTIVATE_ON_USB = "caffeine_enable_usb_preference";
    public static final String KEY_PREFERENCE_ACTIVATE_ON_USB_TYPE = "caffeine_enable_usb_type_preference";
    public static final String KEY_PREFERENCE_TIMERINCREMENT = "caffeine_timer_increment_preference";
    public static final String KEY_PREFERENCE_NOTIFICATION_SHORTCUT = "caffeine_shortcut_preference";
    public static final String KEY_PREFERENCE_NOTIFICATION_SHORTCUT_ACTION = "caffeine_shortcut_action_preference";
    public static final String KEY_PREFERENCE_NOTIFICATION_SHORTCUT_THEME = "caffeine_shortcut_theme_preference";
    public static final String KEY_PREFERENCE_DONATE = "caffeine_donate_preference";
    public static final String KEY_PREFERENCE_DONATED = "caffeine_donated_preference";
    public static final String KEY_PREFERENCE_LANREREN = "caffeine_lanreren_preference";

	public static final String KEY_PREFERENCE_LOCK_MODE = "caffeine_lock_mode_preference";
	
	/**
	 * Every IabHelper built by DonationHelper and DonationHelperSimple gets this value as its
	 * second constructor argument, so changing it affects both the donation dialogs and the
	 * background purchase checks.
	 */
	public static final String KEY_LICENSE_PUBLIC_KEY_BASE64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
