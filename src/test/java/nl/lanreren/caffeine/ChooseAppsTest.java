/*
 * Robolectric tests of picking the apps that keep the screen on, through the full apps screen and
 * through the dialog preference. Packages are installed in the shadow package manager, some with a
 * launcher activity and one as the home app. This lets the tests check which apps are listed, in
 * what order, and how the checked set is saved to caffeine_enabled_applications.
 */
package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.lanreren.caffeine.preference.activity.ActivateAppsActivity;
import nl.lanreren.caffeine.preference.activity.PreferenceActivity;

public class ChooseAppsTest extends CaffeineTestCase {

	private void installLaunchable(String packageName, String label) {
		install(packageName, label);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// A MAIN/LAUNCHER filter on the app's activity makes it count as launchable.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void appsScreenChecksAndSavesTheChosenApps() throws Exception {
		installLaunchable("com.example.maps", "Maps");
		installLaunchable("com.example.mail", "Mail");
		install("com.example.library", "Library");
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.applicationInfo = install("com.example.home", "Home");
		// The home app has no launcher activity but answers the home intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

		PreferenceActivity main = Robolectric.setupActivity(PreferenceActivity.class);
		enableService();
		ListView entries = main.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((Preference) entries.getItemAtPosition(i)).getIntent() != null) {
				// Clicks each row that carries an intent, which is the entry that opens the apps
				// screen.
				entries.performItemClick(null, i, i);
			}
		}
		Intent opened = shadowOf(app).getNextStartedActivity();
		ActivityController<ActivateAppsActivity> controller = Robolectric.buildActivity(ActivateAppsActivity.class, opened).setup();
		ActivateAppsActivity activity = controller.get();
		ListView list = activity.getListView();
		// The list is filled by a background load. This waits up to 250 rounds of 20 ms, idling
		// the main looper each round so the result is delivered.
		for (int i = 0; i < 250 && list.getCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		StringBuilder packages = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			packages.append(((ApplicationInfo) list.getItemAtPosition(i)).packageName).append(' ');
		}
		// The library, which has no launcher activity, is left out. The home app is listed
		// alongside this app and the two launchable ones.
		assertEquals("nl.lanreren.caffeine com.example.home com.example.mail com.example.maps ", packages.toString());

		// Builds row 2 from the adapter and clicks it, which checks it the same way a tap on the
		// row would.
		View mail = list.getAdapter().getView(2, null, list);
		assertEquals("Mail", ((TextView) mail.findViewById(R.id.title)).getText().toString());
		mail.performClick();
		list.getAdapter().getView(3, null, list).performClick();
		assertTrue(list.isItemChecked(2));

		// Runs options item 0, which clears the checks: row 2 is unchecked afterwards.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0));
		assertFalse(list.isItemChecked(2));
		list.getAdapter().getView(3, null, list).performClick();
		list.getAdapter().getView(1, null, list).performClick();
		// Pausing saves the checked rows in list order, so home at row 1 comes before maps at row
		// 3.
		controller.pause();
		assertEquals("com.example.home|com.example.maps",
				PreferenceManager.getDefaultSharedPreferences(app).getString("caffeine_enabled_applications", null));
	}

	@Test
	public void leavingTheAppsScreenBeforeItsListLoadsKeepsTheStoredChoice() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("caffeine_enabled_applications", "org.bars.porch").commit();
		// Pausing before the background load fills the list must not overwrite the stored choice
		// with an empty one.
		Robolectric.buildActivity(ActivateAppsActivity.class).create().start().resume().pause();
		assertEquals("org.bars.porch",
				PreferenceManager.getDefaultSharedPreferences(app).getString("caffeine_enabled_applications", null));
	}

	@Test
	public void appsDialogListsCheckedFirstThenByLabelAndStoresTheChoice() {
		install("com.example.zeta", "Zeta");
		SpannableString styled = new SpannableString("alpha");
		styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
		// A label with a style span is listed by its plain text, "alpha", which stays separate
		// from "Alpha".
		install("com.example.b", styled);
		install("com.example.a", "Alpha");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("caffeine_enabled_applications", "com.example.zeta").commit();
		PreferenceActivity activity = Robolectric.setupActivity(PreferenceActivity.class);
		enableService();
		clickPreference(activity, "caffeine_enabled_applications");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		ListAdapter items = list.getAdapter();
		// The checked app comes first, and the rest follow by label.
		assertEquals("Zeta", items.getItem(0));
		assertEquals("Alpha", items.getItem(1));
		assertEquals("alpha", items.getItem(2));
		assertTrue(list.isItemChecked(0));
		list.performItemClick(null, 1, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Checking Alpha and confirming stores zeta first and then a, following the dialog's row
		// order.
		assertEquals("com.example.zeta|com.example.a",
				PreferenceManager.getDefaultSharedPreferences(app).getString("caffeine_enabled_applications", null));
	}
}
