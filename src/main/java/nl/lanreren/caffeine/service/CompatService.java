package nl.lanreren.caffeine.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

/**
 * Puts a notification in and out of the foreground; platforms without foreground services only
 * show and cancel it through the manager.
 */
public abstract class CompatService extends Service {

	public void startForeground(int id, Notification notification, NotificationManager notificationManager) {
		// startForeground(int, Notification) exists from ECLAIR on. Before that, the notification
		// is only shown and the service is not put in the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			startForeground(id, notification);
		} else {
			notificationManager.notify(id, notification);
		}
	}

	public void stopForeground(int id, NotificationManager notificationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// Passing true also removes the notification, as the cancel branch does.
			stopForeground(true);
		} else {
			notificationManager.cancel(id);
		}
	}
}
