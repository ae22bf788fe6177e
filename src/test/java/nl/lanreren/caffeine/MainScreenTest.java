/*
 * Robolectric tests of the main preference screen. They cover its layout, the on/off switch and
 * the preferences that follow the service, and the accessibility prompt bar. They also cover the
 * about entry that opens the store and the donation entries. The switch and enable paths go
 * through the base class, so a service the screen asks to start or stop is really created or
 * destroyed. The donation tests check the failure dialogs and that nothing is recorded as donated.
 */
package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import nl.lanreren.caffeine.billing.util.SkuDetails;
import nl.lanreren.caffeine.donation.DonationHelper;
import nl.lanreren.caffeine.preference.activity.PreferenceActivity;
import nl.lanreren.caffeine.service.CaffeineAccessibilityService;

public class MainScreenTest extends CaffeineTestCase {
	/**
	 * Each of these keys must be present on the screen.
	 */
	private static final String[] KEYS = { "caffeine_active_preference", "caffeine_lock_mode_preference",
			"caffeine_screen_deactivate_preference", "caffeine_enable_usb_preference", "caffeine_enable_usb_type_preference",
			"caffeine_runatboot_preference", "caffeine_activateatboot_preference", "caffeine_shortcut_preference",
			"caffeine_enabled_applications", "caffeine_donate_preference", "caffeine_lanreren_preference" };

	/**
	 * Idles after setup so that work the activity posts while opening has run before any
	 * assertion.
	 */
	private PreferenceActivity open() {
		PreferenceActivity activity = Robolectric.setupActivity(PreferenceActivity.class);
		idle();
		return activity;
	}

	@Test
	public void opensWithSwitchLabelPreferencesAndAbout() {
		PreferenceActivity activity = open();
		assertNotNull(activity.findViewById(R.id.testSwitch));
		// A freshly opened screen shows Off, because no service has been started.
		assertEquals("Off", ((TextView) activity.findViewById(R.id.caffeineSwitchStateLabel)).getText().toString());
		for (String key : KEYS) {
			assertNotNull(key, activity.findPreference(key));
		}
		Preference about = activity.findPreference("caffeine_lanreren_preference");
		// The title contains the version name and code, and the summary contains the current year,
		// so these checks change along with them.
		assertEquals("Caffeine v2.1.3 (25-release)", about.getTitle());
		assertTrue(about.getSummary().toString().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
	}

	@Test
	public void switchStartsAndStopsTheService() {
		PreferenceActivity activity = open();
		// The click only asks Android to start the service. startRequestedService creates it so
		// the label and the preferences can update.
		activity.findViewById(R.id.testSwitch).performClick();
		idle();
		startRequestedService();

		TextView label = (TextView) activity.findViewById(R.id.caffeineSwitchStateLabel);
		assertEquals("On", label.getText().toString());
		// Preferences that depend on the service become enabled with it, and exactly one
		// notification is posted.
		assertTrue(activity.findPreference("caffeine_runatboot_preference").isEnabled());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());

		activity.findViewById(R.id.testSwitch).performClick();
		idle();
		stopRequestedService();
		assertEquals("Off", label.getText().toString());
		// After the stop, run-at-boot is disabled, donate and about stay enabled, and the
		// notification is gone.
		assertFalse(activity.findPreference("caffeine_runatboot_preference").isEnabled());
		assertTrue(activity.findPreference("caffeine_donate_preference").isEnabled());
		assertTrue(activity.findPreference("caffeine_lanreren_preference").isEnabled());
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void preferencesFollowAServiceSwitchedOnWhileTheScreenWasAway() {
		// The service is enabled while the screen is paused. On resume the screen must pick up
		// that change, not only changes made while it was visible.
		ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
		controller.pause();
		enableService();
		controller.resume();
		assertTrue(controller.get().findPreference("caffeine_runatboot_preference").isEnabled());
	}

	@Test
	public void keepScreenOnStartsCheckedWhileTheScreenIsKeptOn() {
		enableService();
		app.sendBroadcast(new Intent("nl.lanreren.caffeine.activate"));
		idle();
		// The keep-screen-on box starts checked because the lock is already held when the screen
		// opens.
		assertTrue(((CheckBoxPreference) open().findPreference("caffeine_active_preference")).isChecked());
	}

	/**
	 * Searches the view tree depth-first for the first TextView whose text is exactly this string.
	 * Returns null if there is none.
	 */
	private static View findByText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findByText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void accessibilityBarOpensTheSettingsWhileTheServiceIsOff() {
		PreferenceActivity activity = open();
		View decor = activity.getWindow().getDecorView();
		// With no accessibility service enabled, the bar is shown and its action opens the
		// accessibility settings.
		assertTrue(findByText(decor, activity.getString(R.string.enableAccessibilityServiceMessage)).isShown());
		findByText(decor, activity.getString(R.string.enableAccessibilityAction)).performClick();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"nl.lanreren.caffeine/" + CaffeineAccessibilityService.class.getName());
		// Once the setting lists this app's service, a newly opened screen either has no bar or
		// keeps it hidden.
		View bar = findByText(open().getWindow().getDecorView(), activity.getString(R.string.enableAccessibilityServiceMessage));
		assertTrue(bar == null || !bar.isShown());
	}

	@Test
	public void aboutOpensTheStorePageAndSurvivesNoStore() {
		PreferenceActivity activity = open();
		clickPreference(activity, "caffeine_lanreren_preference");
		Intent store = shadowOf(activity).getNextStartedActivity();
		// The about entry opens this app's store page with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=nl.lanreren.caffeine", store.getDataString());

		// With activity checks on, starting an activity that nothing handles throws. The second
		// click must still not crash.
		shadowOf(app).checkActivities(true);
		clickPreference(activity, "caffeine_lanreren_preference");
	}

	@Test
	public void donateEndsInTheFailureDialogAndNoPurchaseIsFound() {
		PreferenceActivity activity = open();
		Preference donate = activity.findPreference("caffeine_donate_preference");
		// An order of -1 puts donate ahead of preferences with a higher order.
		assertEquals(-1, donate.getOrder());
		assertEquals(activity.getString(R.string.pref_donate_title), donate.getTitle());
		clickPreference(activity, "caffeine_donate_preference");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.oops_sorry), shadowOf(dialog).getTitle());
		// The click ends in the apology dialog, its message carries the failure response, and no
		// donation is stored.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("response 3"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("caffeine_donated_preference", false));
	}

	@Test
	public void storedDonationShowsTheDonatedEntry() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("caffeine_donated_preference", true).commit();
		Preference donate = open().findPreference("caffeine_donate_preference");
		assertEquals(app.getString(R.string.donated_exclamation), donate.getTitle());
		// A stored donation gives the entry a thank-you title and makes it unselectable.
		assertFalse(donate.isSelectable());
	}

	@Test
	public void donationPickerOffersNothingUnpaidAndPurchaseFails() {
		PreferenceActivity activity = open();
		DonationHelper helper = new DonationHelper(activity, null);
		helper.show();
		// The helper is built without a listener, and its picker lists nothing to buy.
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

		DonationHelper.PurchaseItem item = new DonationHelper.PurchaseItem(new SkuDetails("donation_1", "Coffee (Caffeine)", "A coffee", "1.00"), 0);
		helper.showDonation(activity, new ArrayAdapter<DonationHelper.PurchaseItem>(activity, android.R.layout.simple_list_item_1, new DonationHelper.PurchaseItem[] { item }));
		// Picking a hand-built item still ends in the failure dialog.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals("Oops, Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Delivers an OK result for the donation request code. The test passes as long as handling
		// it does not throw.
		shadowOf(activity).callOnActivityResult(DonationHelper.DONATION_REQUEST_CODE, Activity.RESULT_OK, null);
	}
}
