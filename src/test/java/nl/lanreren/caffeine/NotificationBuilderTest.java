/*
 * Checks what the notification shows, using a builder fed two inputs: whether caffeine is active
 * and a CaffeineAppMonitorStatus. The build helper makes a notification from these inputs, and
 * tapAppButton inflates its content view, presses the app button and returns the broadcast that
 * press sent. One test covers the button's icon and action in each case, one covers the hidden
 * button, and one covers the status bar icon under each shortcut preference.
 */
package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Test;

import java.util.List;

import nl.lanreren.caffeine.monitor.CaffeineAppMonitorStatus;
import nl.lanreren.caffeine.notification.NotificationBuilder;

public class NotificationBuilderTest extends CaffeineTestCase {

	/**
	 * Each call makes a new builder, so no state carries from one notification to the next.
	 */
	private Notification build(boolean active, CaffeineAppMonitorStatus status) {
		NotificationBuilder builder = new NotificationBuilder(app);
		builder.setIsCaffeineActive(active);
		builder.setCaffeineAppMonitorStatus(status);
		return builder.build().notification;
	}

	/** Taps the app button; returns the broadcast it sent, and checks the icon it showed. */
	private Intent tapAppButton(Notification notification, int icon) {
		// Inflating the RemoteViews into a real view tree under a FrameLayout parent gives a
		// button whose click fires the notification's pending broadcast.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		ImageButton button = (ImageButton) view.findViewById(R.id.notification_button_0);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Compares the resource the drawable was made from, so the right icon must be set, not
		// just some image.
		assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		// The broadcast is delivered only once the main looper has run.
		idle();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Broadcasts pile up across taps in a test, so only the newest one belongs to this tap; an
		// empty list would throw here.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void appButtonMonitorsAddsOrRemovesTheApp() {
		// Registers a package whose label, "Maps", the notification text is expected to show.
		install("a.b", new SpannableString("Maps"));
		Intent current = tapAppButton(build(false, new CaffeineAppMonitorStatus(false)), R.drawable.ic_statusbar_window_rec_bg);
		assertEquals("nl.lanreren.caffeine.monitor_app_current", current.getAction());

		// With caffeine active and the last flag true, the button shows a plus and asks to add the
		// package, carried as an extra.
		Intent add = tapAppButton(build(true, new CaffeineAppMonitorStatus(true, "a.b", true)), R.drawable.ic_statusbar_window_plus_bg);
		assertEquals("nl.lanreren.caffeine.monitor_app_add", add.getAction());
		assertEquals("a.b", add.getStringExtra("nl.lanreren.caffeine.monitored.package"));
		// The text is the "active for" string, one space, then the installed label, for example "…
		// Maps".
		assertEquals(app.getString(R.string.notification_active_for) + " Maps",
				build(true, new CaffeineAppMonitorStatus(true, "a.b", true)).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The same package with the last flag false flips the button to a minus and a delete
		// action.
		Intent remove = tapAppButton(build(true, new CaffeineAppMonitorStatus(true, "a.b", false)), R.drawable.ic_statusbar_window_min_bg);
		assertEquals("nl.lanreren.caffeine.monitor_app_delete", remove.getAction());
	}

	@Test
	public void appButtonHiddenWhileActiveForNoApp() {
		View view = build(true, new CaffeineAppMonitorStatus(false)).contentView.apply(app, new FrameLayout(app));
		// INVISIBLE rather than GONE, so the button's space in the layout is kept.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.notification_button_0).getVisibility());
	}

	@Test
	public void iconShownOnlyAsThePreferenceSays() {
		CaffeineAppMonitorStatus none = new CaffeineAppMonitorStatus(false);
		assertEquals(R.drawable.ic_statusbar_caffeine_light_line_off, build(false, none).icon);
		// commit() writes synchronously, so the next build already reads the new value; with
		// show_active_icon, an inactive notification gets the transparent icon and an active one
		// gets the filled icon.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("caffeine_shortcut_preference", "show_active_icon").commit();
		assertEquals(R.drawable.transparent_icon, build(false, none).icon);
		assertEquals(R.drawable.ic_statusbar_caffeine_light_filled_on, build(true, none).icon);
		// With show_no_icon, even an active notification gets the transparent icon.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("caffeine_shortcut_preference", "show_no_icon").commit();
		assertEquals(R.drawable.transparent_icon, build(true, none).icon);
	}
}
