/*
 * Drives the home screen shortcut and the one-cell widget from start to finish. The launch helper
 * resolves an intent through the package manager to the declared activity and runs that activity's
 * full start-up. The shortcut test confirms the dialog, then checks the install broadcast and the
 * returned result, and finally opens the shortcut's own intent. The widget test reads the state
 * label while taps toggle the service and while a disable broadcast arrives.
 */
package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import nl.lanreren.caffeine.app.widgets.AppWidget11;
import nl.lanreren.caffeine.service.CaffeineService;

public class ShortcutAndWidgetTest extends CaffeineTestCase {

	private Activity launch(Intent intent) throws Exception {
		// resolveActivity returns null when no declared activity matches, which makes this line
		// throw.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		// The class is loaded from the resolved name, so the test runs whatever activity the
		// manifest maps the intent to.
		Class<? extends Activity> activityClass = Class.forName(info.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void shortcutIsInstalledAndTogglesTheService() throws Exception {
		Activity creator = launch(new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.getPackageName()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing the positive button confirms the dialog; idling afterwards lets the activity
		// finish and its broadcast go out.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(creator.isFinishing());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent installer = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", installer.getAction());
		assertEquals(app.getString(R.string.app_name_shortcut), installer.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// Besides the broadcast, the creator must return RESULT_OK with a result carrying the same
		// shortcut name and the intent the launcher will fire.
		assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
		Intent result = shadowOf(creator).getResultIntent();
		assertEquals(app.getString(R.string.app_name_shortcut), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// Opening the shortcut's intent starts an activity that closes at once; the work is handed
		// to the service.
		Activity tapped = launch(result.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertTrue(tapped.isFinishing());
		startRequestedService();
		assertTrue(startRequestedService().IsWakeLockHeld());
	}

	@Test
	public void widgetShowsTheStateAndATapToggles() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		View widget = widgets.getViewFor(widgets.createWidget(AppWidget11.class, R.layout.appwidget_11));
		TextView state = (TextView) widget.findViewById(R.id.widget_state);
		// Before any tap or service start, the label reads Off.
		assertEquals("Off", state.getText().toString());

		CaffeineService service = enableService();
		// Each tap toggles the state, so On and then Off follow in turn.
		widget.performClick();
		idle();
		assertTrue(service.IsWakeLockHeld());
		assertEquals("On", state.getText().toString());
		widget.performClick();
		idle();
		assertEquals("Off", state.getText().toString());

		// This third tap turns the state on again; the disable broadcast and the stop that follows
		// must bring the label back to Off.
		widget.performClick();
		app.sendBroadcast(new Intent("nl.lanreren.caffeine.disable"));
		idle();
		stopRequestedService();
		assertEquals("Off", state.getText().toString());
	}
}
