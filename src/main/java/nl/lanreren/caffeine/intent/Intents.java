/*
 * Holds the broadcast action strings and the one extra key used by senders and receivers.
 * CaffeineIntentReceiver matches incoming actions against these values with equals, so any change
 * here must match what the broadcasters send.
 */
package nl.lanreren.caffeine.intent;

public class Intents {
	public static final String ACTION_ENABLE = "nl.lanreren.caffeine.enable";
	public static final String ACTION_DISABLE = "nl.lanreren.caffeine.disable";
	public static final String ACTION_ACTIVATE = "nl.lanreren.caffeine.activate";
	public static final String ACTION_DEACTIVATE = "nl.lanreren.caffeine.deactivate";
	public static final String ACTION_REFRESH = "nl.lanreren.caffeine.refresh";
	public static final String ACTION_TOGGLE = "nl.lanreren.caffeine.toggle";
	public static final String ACTION_MONITOR_APP_CURRENT = "nl.lanreren.caffeine.monitor_app_current";
	public static final String ACTION_MONITOR_APP_ADD = "nl.lanreren.caffeine.monitor_app_add";
	public static final String ACTION_MONITOR_APP_DELETE = "nl.lanreren.caffeine.monitor_app_delete";
	public static final String ACTION_SERVICE = "nl.lanreren.caffeine.service.CaffeineService";
	
	/**
	 * Key for the package name carried by the monitor-app add and delete actions; if it is missing
	 * or empty, the receiver ignores the intent.
	 */
	public static final String EXTRA_MONITORED_APP = "nl.lanreren.caffeine.monitored.package";
}
