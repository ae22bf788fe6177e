package nl.lanreren.caffeine.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.internal.InternalUtils;
import nl.lanreren.caffeine.monitor.CaffeineAppMonitorStatus;
import nl.lanreren.caffeine.preference.activity.PreferenceActivity;

/**
 * Class to build a notification for use in the Android status bar.
 */
public class NotificationBuilder {
	/**
	 * Context to use for retrieving application resources.
	 */
	private final Context context;

	/**
	 * Caches application labels by package name.
	 */
	private final HashMap<String, String> applicationLabelCache;
	/**
	 * Wether the Caffeine Service is currently active.
	 */
	private boolean isCaffeineActive;
	/**
	 * Parameters for the currently running App.
	 */
	private CaffeineAppMonitorStatus appMonitorStatus;
	/**
	 * Default shared preferences, read on every build so that changed settings take effect on the
	 * next notification.
	 */
	private final SharedPreferences prefs;

	/**
	 * Constructor.
	 *
	 * @param context context to use for retrieving application resources
	 */
	public NotificationBuilder(final Context context) {
		this.context = context;
		this.applicationLabelCache = new HashMap<String, String>();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Set whether Caffeine is currently active.
	 *
	 * @param isCaffeineActive whether Caffeine is currently active
	 */
	public void setIsCaffeineActive(final boolean isCaffeineActive) {
		this.isCaffeineActive = isCaffeineActive;
	}

	/**
	 * Build the Notification to use.
	 *
	 * @return the Notification
	 */
	public NotificationCompat build() {
		// The support builder is used for priority; raw fields on the built Notification are then
		// patched directly below.
		final android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);

		Intent caffeinePreferencesIntent = new Intent(context, PreferenceActivity.class);
		caffeinePreferencesIntent.putExtra("opened_by_notification", true);
		// Request code 0 with no flags: an existing PendingIntent for the same activity intent is
		// reused as is.
		PendingIntent caffeinePreferencesPendingIntent = PendingIntent.getActivity(context, 0, caffeinePreferencesIntent, 0);

		builder.setContentText(getNotificationText());
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setTicker(null);
		builder.setSmallIcon(getNotificationIcon());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Long.MIN_VALUE sorts the notification as oldest; pre-9 platforms get 0 instead.
			builder.setWhen(Long.MIN_VALUE);
		} else {
			builder.setWhen(0);
		}
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		// FLAG_CANCEL_CURRENT replaces any earlier toggle intent, so each rebuild carries the
		// current action; the open-preferences intent names the activity and is started as one.
		Intent notificationIntent = getNotificationIntent();
		PendingIntent pendingIntent = notificationIntent.getComponent() != null
				? PendingIntent.getActivity(context, 0, notificationIntent, 0)
				: PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pendingIntent);

		// Check if we should show an icon.
		// If we're not, then set the notification priority to the minimum to ensure the notification is placed at the
		// bottom of the notification drawer.
		boolean showIcon = getShowIcon();
		// Stays at Integer.MIN_VALUE when the icon is hidden; the API-16-to-20 background check
		// below relies on it being below -1.
		int notificationPriority = Integer.MIN_VALUE;
		if (!showIcon) {
			builder.setPriority(Integer.MIN_VALUE);
		} else {
			notificationPriority = Integer.MAX_VALUE;
			builder.setPriority(Integer.MAX_VALUE);
		}

		Notification notification = builder.build();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			RemoteViews buttonsLayout = new RemoteViews(context.getPackageName(), R.layout.notification_buttons);
			// The buttons layout only replaces the content view when the stock view could be
			// embedded into R.id.container.
			boolean addedButtons = InternalUtils.addView(buttonsLayout, R.id.container, notification.contentView);
			if (addedButtons) {
				notification.contentView = buttonsLayout;

				Intent appMonitorIntent = getAppMonitorIntent();
				// Shares request code 0 with the toggle broadcast; their actions differ, so the
				// two PendingIntents stay distinct.
				PendingIntent appMonitorPendingIntent = PendingIntent.getBroadcast(context, 0, appMonitorIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				buttonsLayout.setOnClickPendingIntent(R.id.notification_button_0, appMonitorPendingIntent);
				buttonsLayout.setOnClickPendingIntent(R.id.notification_button_3, caffeinePreferencesPendingIntent);

				// Requires appMonitorStatus to be set beforehand; a null status throws here
				// whenever Caffeine is active.
				if (isCaffeineActive && ! appMonitorStatus.isCaffeineActiveForApp()) {
					buttonsLayout.setViewVisibility(R.id.notification_button_0, View.INVISIBLE);
				} else {
					buttonsLayout.setViewVisibility(R.id.notification_button_0, View.VISIBLE);
				}

				// The stock text and icon views are inside the embedded view, so they are
				// refreshed through their internal ids.
				notification.contentView.setTextViewText(
						InternalUtils.getInternalId("text"),
						getNotificationText()
				);
				notification.contentView.setImageViewResource(
						InternalUtils.getInternalId("icon"),
						getNotificationIcon()
				);

				notification.contentView.setImageViewResource(R.id.notification_button_0, this.getIntentIcon(appMonitorIntent));

				// Set a darker background when notification isn't visible (Caffeine was set to 'hide icon' mode)
				// Only applied on API levels 16 to 20
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notificationPriority < -1) {
					int offstateNotificationResource = InternalUtils.getInternalDrawable("notification_bg_low");
					notification.contentView.setInt(R.id.buttons_container, "setBackgroundResource", offstateNotificationResource);
				}
			}
		}
		// Runs even when no buttons were added, so the stock time views are hidden on every API
		// level.
		this.hideTimeViews(notification);

		// If we're not to show an icon then we need to actually set an icon.
		// If we're set to invisible, then this is a transparent icon.
		if (!showIcon) {
			notification.icon = R.drawable.transparent_icon;
		}

		// Overrides the builder's value on the built object; from API 16 Long.MAX_VALUE is used
		// instead.
		notification.when = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Long.MIN_VALUE : 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.when = Long.MAX_VALUE;
		}

		// The priority travels alongside the Notification because callers may need it separately.
		return new NotificationCompat(notification, notificationPriority);
	}

	/**
	 * Get whether an icon must be shown in the status bar.
	 *
	 * @return wether an icon must be shown in the status bar
	 */
	private boolean getShowIcon() {
		// Hidden when set to "show_no_icon", or when set to "show_active_icon" while Caffeine is
		// inactive; any other value shows the icon.
		String icon_preference = prefs.getString("caffeine_shortcut_preference", "show_icon");
		return (! icon_preference.equals("show_no_icon")) &&
		       (! icon_preference.equals("show_active_icon") || isCaffeineActive);
	}

	/**
	 * Get the Intent to broadcast when the notification is clicked.
	 *
	 * @return the Intent to broadcast when the notification is clicked
	 */
	private Intent getNotificationIntent() {
		Intent intent;
		// From API 11 clicks always toggle, since preferences are reached through a separate
		// button; only older versions honour the action preference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent = new Intent("nl.lanreren.caffeine.toggle");
		} else {
			final String action = prefs.getString("caffeine_shortcut_action_preference", "toggle_caffeine");
			if (action.equals("toggle_caffeine")) {
				intent = new Intent("nl.lanreren.caffeine.toggle");
			} else {
				// build() starts this activity intent through PendingIntent.getActivity.
				intent = new Intent(context, PreferenceActivity.class);
				intent.putExtra("opened_by_notification", true);
			}
		}

		return intent;
	}

	private Intent getAppMonitorIntent() {
		Intent appIntent = new Intent("nl.lanreren.caffeine.monitor_app_current");
		// The action stays "monitor_app_current" unless Caffeine is active for the current app;
		// appMonitorStatus must be non-null.
		if (isCaffeineActive && appMonitorStatus.isCaffeineActiveForApp()) {
			// Add a new app or delete
			if (appMonitorStatus.isManuallyMonitored()) {
				appIntent.setAction("nl.lanreren.caffeine.monitor_app_add");
			} else {
				appIntent.setAction("nl.lanreren.caffeine.monitor_app_delete");
			}
		}
		appIntent.putExtra("nl.lanreren.caffeine.monitored.package", appMonitorStatus.getPackageName());
		return appIntent;
	}

	/**
	 * Get the current notification icon to use.
	 *
	 * @return the current notification icon to use
	 */
	private int getNotificationIcon() {
		return isCaffeineActive
		       ? R.drawable.ic_statusbar_caffeine_light_filled_on
		       : R.drawable.ic_statusbar_caffeine_light_line_off;
	}

	/**
	 * Get the notification intent icon to use
	 *
	 * @param intent the intent whose action selects the icon
	 * @return notification intent icon to use
	 */
	private int getIntentIcon(Intent intent) {

		int iconToUse;

		if ("nl.lanreren.caffeine.monitor_app_current".equals(intent.getAction())) {
			iconToUse = R.drawable.ic_statusbar_window_rec_bg;
		} else if ("nl.lanreren.caffeine.monitor_app_add".equals(intent.getAction())) {
			iconToUse = R.drawable.ic_statusbar_window_plus_bg;
		} else if ("nl.lanreren.caffeine.monitor_app_delete".equals(intent.getAction())) {
			iconToUse = R.drawable.ic_statusbar_window_min_bg;
		} else {
			// -1 is returned for unknown actions and is passed straight to setImageViewResource.
			iconToUse = -1;
		}

		return iconToUse;
	}



	/**
	 * Get the text to display in the notification.
	 *
	 * @return the text to display in the notification
	 */
	private String getNotificationText() {
		String text;
		boolean toggle_state_action = prefs.getString("caffeine_shortcut_action_preference", "toggle_caffeine").equals("toggle_caffeine");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Matches getNotificationIntent: from API 11 the click always toggles, so toggle texts
			// apply.
			toggle_state_action = true;
		}

		if (isCaffeineActive && appMonitorStatus.isCaffeineActiveForApp()) {
			// Example: "<notification_active_for> Maps" when active for that package.
			text = context.getString(R.string.notification_active_for) + " "
					+ this.getApplicationLabel(appMonitorStatus.getPackageName());
		} else if (toggle_state_action && isCaffeineActive) {
			text = context.getString(R.string.notification_deactivate_message);
		} else if (toggle_state_action && !isCaffeineActive) {
			text = context.getString(R.string.notification_activate_message);
		} else {
			text = context.getString(R.string.notification_opencaffeine_message);
		}

		return text;
	}

	/**
	 * Get the human readable label for an application.
	 *
	 * @param packageName the package name of the application
	 * @return the human readable label for the application
	 */
	private String getApplicationLabel(final String packageName) {
		if (applicationLabelCache.containsKey(packageName)) {
			return applicationLabelCache.get(packageName);
		}
		String appName;
		final PackageManager packageManager = context.getPackageManager();
		try {
			final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
			appName = packageManager.getApplicationLabel(applicationInfo).toString();

			// Only successful lookups are cached; unknown packages are looked up again on every
			// call.
			applicationLabelCache.put(packageName, appName);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback to displaying '[unknown]' in case we can't find the name.
			appName = "[unknown]";
		}

		return appName;
	}

	public void hideTimeViews(Notification notification)
	{
		// Internal ids may be missing on some builds; ids of 0 or less are skipped.
		int id = InternalUtils.getInternalId("chronometer");
		if (id > 0) {
			notification.contentView.setViewVisibility(id, View.GONE);
		}

		id = InternalUtils.getInternalId("time");
		if (id > 0) {
			notification.contentView.setViewVisibility(
					id,
					View.GONE
			);
		}
	}

	public void setCaffeineAppMonitorStatus(final CaffeineAppMonitorStatus status) {
		this.appMonitorStatus = status;
	}
}
