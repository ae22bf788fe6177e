/*
 * Pairs a built Notification with the priority the builder chose for it.
 */
package nl.lanreren.caffeine.notification;

import android.app.Notification;

public class NotificationCompat {

	public Notification notification;
	public int priority = -1;

	public NotificationCompat(Notification notification, int priority) {
		this.notification = notification;
		this.priority = priority;
	}

}
