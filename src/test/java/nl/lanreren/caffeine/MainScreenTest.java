package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import nl.lanreren.caffeine.preference.activity.PreferenceActivity;

public class MainScreenTest extends CaffeineTestCase {
	private static final String[] KEYS = { "caffeine_active_preference", "caffeine_lock_mode_preference",
			"caffeine_screen_deactivate_preference", "caffeine_enable_usb_preference", "caffeine_enable_usb_type_preference",
			"caffeine_runatboot_preference", "caffeine_activateatboot_preference", "caffeine_shortcut_preference",
			"caffeine_enabled_applications", "caffeine_donate_preference", "caffeine_lanreren_preference" };

	private PreferenceActivity open() {
		PreferenceActivity activity = Robolectric.setupActivity(PreferenceActivity.class);
		idle();
		return activity;
	}

	@Test
	public void opensWithSwitchLabelPreferencesAndAbout() {
		PreferenceActivity activity = open();
		assertNotNull(activity.findViewById(R.id.testSwitch));
		assertEquals("Off", ((TextView) activity.findViewById(R.id.caffeineSwitchStateLabel)).getText().toString());
		for (String key : KEYS) {
			assertNotNull(key, activity.findPreference(key));
		}
		Preference about = activity.findPreference("caffeine_lanreren_preference");
		assertEquals("Caffeine v2.1.3 (25-release)", about.getTitle());
		assertTrue(about.getSummary().toString().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
	}

	@Test
	public void switchStartsAndStopsTheService() {
		PreferenceActivity activity = open();
		activity.findViewById(R.id.testSwitch).performClick();
		idle();
		startRequestedService();

		TextView label = (TextView) activity.findViewById(R.id.caffeineSwitchStateLabel);
		assertEquals("On", label.getText().toString());
		assertTrue(activity.findPreference("caffeine_runatboot_preference").isEnabled());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());

		activity.findViewById(R.id.testSwitch).performClick();
		idle();
		stopRequestedService();
		assertEquals("Off", label.getText().toString());
		assertFalse(activity.findPreference("caffeine_runatboot_preference").isEnabled());
		assertTrue(activity.findPreference("caffeine_donate_preference").isEnabled());
		assertTrue(activity.findPreference("caffeine_lanreren_preference").isEnabled());
		assertEquals(0, shadowOf(manager).size());
	}
}
