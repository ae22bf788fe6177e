/*
 * Robolectric tests of CaffeineService driven the way the app drives it: broadcasts, preference
 * clicks, notification buttons, boot, screen-off and charger events. Each test enables the service
 * through the base class. It then sends an event, runs the main looper, and checks the wake lock,
 * its flags or the posted notification. Preferences are written straight to the default shared
 * preferences before the event, so the service reads the new values when the event arrives.
 */
package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import nl.lanreren.caffeine.preference.activity.PreferenceActivity;
import nl.lanreren.caffeine.service.CaffeineService;
import nl.lanreren.caffeine.service.CaffeineServiceState;

public class CaffeineServiceTest extends CaffeineTestCase {

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification again each time, because every update posts a new object under
		// the same id.
		return shadowOf(manager).getNotification(307657230);
	}

	private static int wakeLockFlags() {
		// The wake lock does not expose its flags, so they are read by reflection from the lock
		// that was created most recently.
		return ReflectionHelpers.<Integer>getField(ShadowPowerManager.getLatestWakeLock(), "mFlags");
	}

	private void setPreference(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Only booleans and strings are set by these tests. Any other type would fail the String
		// cast.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	@Test
	public void broadcastActionsDriveTheService() {
		CaffeineService service = enableService();
		send("nl.lanreren.caffeine.activate");
		assertTrue(service.IsWakeLockHeld());
		send("nl.lanreren.caffeine.deactivate");
		assertFalse(service.IsWakeLockHeld());
		send("nl.lanreren.caffeine.toggle");
		assertTrue(service.IsWakeLockHeld());
		send("nl.lanreren.caffeine.toggle");
		assertFalse(service.IsWakeLockHeld());
		send("nl.lanreren.caffeine.disable");
		// disable only asks Android to stop the service. stopRequestedService then destroys it so
		// the foreground state can be checked.
		stopRequestedService();
		assertFalse(CaffeineServiceState.IsForegroundService());
	}

	@Test
	public void checkBoxTakesFullOrDimWakeLock() {
		PreferenceActivity activity = Robolectric.setupActivity(PreferenceActivity.class);
		CaffeineService service = enableService();
		clickPreference(activity, "caffeine_active_preference");
		assertTrue(service.IsWakeLockHeld());
		// With no lock mode set, activation takes a full wake lock.
		assertEquals(PowerManager.FULL_WAKE_LOCK, wakeLockFlags());
		clickPreference(activity, "caffeine_active_preference");
		assertFalse(service.IsWakeLockHeld());

		setPreference("caffeine_lock_mode_preference", "dim");
		clickPreference(activity, "caffeine_active_preference");
		// After dim is stored, the next activation takes a dim lock, so the mode is read at
		// activation time.
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, wakeLockFlags());
	}

	@Test
	public void notificationTellsStateAndItsButtonsAct() throws Exception {
		CaffeineService service = enableService();
		Notification notification = notification();
		// While inactive, the text offers to activate and the icon is the off one.
		assertEquals(app.getString(R.string.notification_activate_message), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_statusbar_caffeine_light_line_off, notification.icon);

		// Tapping the notification body toggles the lock on, and the text and icon then switch.
		notification.contentIntent.send();
		idle();
		assertTrue(service.IsWakeLockHeld());
		notification = notification();
		assertEquals(app.getString(R.string.notification_deactivate_message), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_statusbar_caffeine_light_filled_on, notification.icon);

		// Inflates the notification's custom view into a plain parent so its third button can be
		// clicked, which opens the preference screen.
		View buttons = notification.contentView.apply(app, new FrameLayout(app));
		buttons.findViewById(R.id.notification_button_3).performClick();
		idle();
		assertEquals(PreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hiddenIconPreferenceRefreshesTheNotification() {
		Robolectric.setupActivity(PreferenceActivity.class);
		enableService();
		// The preference screen is open before this change, and the service then posts the
		// notification again with a transparent icon.
		setPreference("caffeine_shortcut_preference", "show_no_icon");
		idle();
		assertEquals(R.drawable.transparent_icon, notification().icon);
	}

	@Test
	public void bootStartsTheServiceOnlyWhenAsked() {
		// With the boot preferences unset, boot asks for no service.
		send(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(app).getNextStartedService());

		setPreference("caffeine_runatboot_preference", true);
		setPreference("caffeine_activateatboot_preference", true);
		send(Intent.ACTION_BOOT_COMPLETED);
		// With both run-at-boot and activate-at-boot set, the started service holds the lock at
		// once.
		assertTrue(startRequestedService().IsWakeLockHeld());
	}

	@Test
	public void screenOffDeactivatesUnlessTurnedOff() {
		CaffeineService service = enableService();
		send("nl.lanreren.caffeine.activate");
		send(Intent.ACTION_SCREEN_OFF);
		// By default, screen off releases the lock.
		assertFalse(service.IsWakeLockHeld());

		setPreference("caffeine_screen_deactivate_preference", false);
		send("nl.lanreren.caffeine.activate");
		send(Intent.ACTION_SCREEN_OFF);
		// With caffeine_screen_deactivate_preference set to false, the lock survives screen off.
		assertTrue(service.IsWakeLockHeld());
	}

	private void plug(int plugType) {
		// Only EXTRA_PLUGGED is set, and 0 means unplugged.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugType));
		idle();
	}

	@Test
	public void chargerActivatesByPlugType() {
		CaffeineService service = enableService();
		plug(BatteryManager.BATTERY_PLUGGED_AC);
		// Charger activation stays off until caffeine_enable_usb_preference is set, so even AC
		// does nothing here.
		assertFalse("USB preference off", service.IsWakeLockHeld());
		plug(0);

		setPreference("caffeine_enable_usb_preference", true);
		plug(BatteryManager.BATTERY_PLUGGED_USB);
		assertTrue(service.IsWakeLockHeld());
		plug(0);
		assertFalse(service.IsWakeLockHeld());

		setPreference("caffeine_enable_usb_type_preference", "ac_charger");
		// With the type set to ac_charger, USB no longer activates but AC does.
		plug(BatteryManager.BATTERY_PLUGGED_USB);
		assertFalse(service.IsWakeLockHeld());
		plug(BatteryManager.BATTERY_PLUGGED_AC);
		assertTrue(service.IsWakeLockHeld());

		setPreference("caffeine_enable_usb_type_preference", "usb_port");
		// With usb_port, AC no longer activates.
		plug(BatteryManager.BATTERY_PLUGGED_AC);
		assertFalse(service.IsWakeLockHeld());
	}
}
