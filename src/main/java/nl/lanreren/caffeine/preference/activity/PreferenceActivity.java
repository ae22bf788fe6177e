/*
 * Keeps a settings screen in step with the caffeine state: a switch, an on/off label, the
 * action-bar icon and the enabled state of the preferences all follow it, and flipping the switch
 * sends an enable or disable broadcast. onCreate builds the switch and a snack bar whose click
 * opens the system accessibility settings. Each onResume registers for service-state and
 * shared-preference changes and resyncs the widgets, and onPause removes both registrations again.
 * Between the two, the CaffeineServiceState callbacks update the widgets, and changes to the
 * shortcut keys trigger a refresh broadcast.
 */
package nl.lanreren.caffeine.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.github.mrengineer13.snackbar.SnackBar;

import net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.donation.DonationHelper;
import nl.lanreren.caffeine.intent.receivers.CaffeineIntentReceiver;
import nl.lanreren.caffeine.preference.util.PreferenceUtils;
import nl.lanreren.caffeine.service.AccessibilityServiceUtil;
import nl.lanreren.caffeine.service.CaffeineAccessibilityService;
import nl.lanreren.caffeine.service.CaffeineService;
import nl.lanreren.caffeine.service.CaffeineServiceState;

import org.jraf.android.backport.switchwidget.Switch;

public class PreferenceActivity extends UnifiedSherlockPreferenceActivity implements CaffeineServiceState.OnCaffeineStateChangeListener, CompoundButton.OnCheckedChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Before Lollipop this is a backport Switch placed in the action bar; from Lollipop on it is
	 * the layout view with id testSwitch. The state callbacks use it without a null check, so
	 * onCreate must have set it.
	 */
	private CompoundButton enableCaffeineSwitch;
	private SnackBar mSnackBar;

	private TextView caffeineSwitchStateLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateActivityIcon(CaffeineServiceState.IsWakeLockHeld());
		setHeaderRes(R.xml.pref_headers);
		setContentView(R.layout.preferences_layout);
		caffeineSwitchStateLabel = (TextView) findViewById(R.id.caffeineSwitchStateLabel);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// It is inflated without a parent because onPostCreate, which runs after onCreate,
			// attaches it to the action bar as a custom view.
			enableCaffeineSwitch = (Switch) getLayoutInflater().inflate(R.layout.caffeine_switch_layout, null);
			enableCaffeineSwitch.setPadding(0, 0, 15, 0);
		} else {
			enableCaffeineSwitch = (CompoundButton) findViewById(R.id.testSwitch);
		}
		enableCaffeineSwitch.setOnCheckedChangeListener(this);

		if (mSnackBar == null) {
			mSnackBar = new SnackBar(this);
			// Clicking the snack-bar message takes the user to the system accessibility settings,
			// where the service asked for in showAccessibilityWarningIfNeeded can be turned on.
			mSnackBar.setOnClickListener(new SnackBar.OnMessageClickListener() {
				@Override
				public void onMessageClick(Parcelable token) {
					Intent accessibilityServiceIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivity(accessibilityServiceIntent);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			this.getSupportActionBar().setDisplayShowCustomEnabled(true);
			this.getSupportActionBar().setCustomView(enableCaffeineSwitch,
					new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CaffeineServiceState.addChangeListener(this);
		// only register for preference changes when a PreferenceManager is available
		if (getPreferenceManager() != null) {
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		PreferenceUtils.SetAppVersion(this, "caffeine_lanreren_preference");
		PreferenceUtils.SetDonate(this, "caffeine_donate_preference", "caffeine_lanreren_preference");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, the shortcut-action preference is removed. On later resumes
			// findPreference returns null and the null check skips the removal.
			Preference shortcutPreference = findPreference("caffeine_shortcut_action_preference");
			if (shortcutPreference != null) {
				getPreferenceScreen().removePreference(shortcutPreference);
			}
		}

		// The switch and label follow the foreground-service state, while the icon below follows
		// the wake lock. The two can differ, for example when caffeine is enabled but no wake lock
		// is held.
		boolean caffeineEnabled = CaffeineServiceState.IsForegroundService();
		// make sure the checked state of the switch is in sync with the caffeine state
		if (enableCaffeineSwitch != null && enableCaffeineSwitch.isChecked() != caffeineEnabled) {
			setCaffeineSwitchState(caffeineEnabled);
		}
		setCaffeineLabelState(caffeineEnabled);

		// enable or disable the preferences based on if caffeine is enabled or
		// not
		// Everything except the two named preferences is disabled while caffeine is off.
		PreferenceUtils.setPreferencesEnabled(getPreferenceScreen(), caffeineEnabled, "caffeine_lanreren_preference",
				"caffeine_donate_preference");

		updateActivityIcon(CaffeineServiceState.IsWakeLockHeld());
		showAccessibilityWarningIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CaffeineServiceState.removeChangeListener(this);
		if (getPreferenceManager() != null) {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		System.gc();
	}

	private void showAccessibilityWarningIfNeeded() {
		// Clearing first removes a message from an earlier resume before the check runs again.
		// Below Lollipop nothing is shown.
		mSnackBar.clear();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!AccessibilityServiceUtil.isAccessibilityServiceOn(this, "nl.lanreren.caffeine", CaffeineAccessibilityService.class.getName()))
			/** Active accessibility service only on lollipop and up **/
			{
				mSnackBar.show(
						getString(R.string.enableAccessibilityServiceMessage),
						getString(R.string.enableAccessibilityAction),
						SnackBar.Style.ALERT, (short) 0);
			} else {
				mSnackBar.clear();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (DonationHelper.mHelper == null || !DonationHelper.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// inform the CaffeineService about the state change
		if (R.id.caffeine_switch == buttonView.getId() || R.id.caffeineOnOffSwitch == buttonView.getId() || R.id.testSwitch == buttonView.getId()) {
			Intent intent = new Intent(this, CaffeineIntentReceiver.class);
			intent.setAction(isChecked ? "nl.lanreren.caffeine.enable" : "nl.lanreren.caffeine.disable");
			sendBroadcast(intent);
		}
	}

	@Override
	public boolean onIsMultiPane() {
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only the three shortcut keys ask the receiver to refresh. Changes to any other key are
		// ignored here.
		if ("caffeine_shortcut_preference".equals(key) || "caffeine_shortcut_action_preference".equals(key)
				|| "caffeine_shortcut_theme_preference".equals(key)) {
			Intent intent = new Intent(this, CaffeineIntentReceiver.class);
			intent.setAction("nl.lanreren.caffeine.refresh");
			sendBroadcast(intent);
		}
	}

	private void updateActivityIcon(boolean caffeineEnabled) {
		int drawableResourceId = caffeineEnabled ? R.drawable.ic_actionbar_caffeine_on : R.drawable.ic_actionbar_caffeine_off;
		// From Lollipop on the icon is left as it is.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setIcon(drawableResourceId);
		}
	}

	private void setCaffeineSwitchState(boolean caffeineEnabled) {
		// The listener is detached around setChecked so that syncing the switch from the service
		// state does not fire onCheckedChanged. Otherwise that would send the same enable or
		// disable broadcast back to the receiver.
		enableCaffeineSwitch.setOnCheckedChangeListener(null);
		enableCaffeineSwitch.setChecked(caffeineEnabled);
		enableCaffeineSwitch.setOnCheckedChangeListener(this);
	}

	private void setCaffeineLabelState(boolean caffeineEnabled) {
		// The label is only updated when the layout found a view with this id in onCreate.
		if (caffeineSwitchStateLabel != null) {
			caffeineSwitchStateLabel.setText(caffeineEnabled ? R.string.on : R.string.off);
		}
	}

	@Override
	public void onCaffeineEnabled(CaffeineService caffeineService) {
		if (!enableCaffeineSwitch.isChecked()) {
			setCaffeineSwitchState(true);
		}
		setCaffeineLabelState(true);
		PreferenceUtils.setPreferencesEnabled(getPreferenceScreen(), true, "caffeine_lanreren_preference", "caffeine_donate_preference");
	}

	@Override
	public void onCaffeineDisable(CaffeineService caffeineService) {
		if (enableCaffeineSwitch.isChecked()) {
			setCaffeineSwitchState(false);
		}
		setCaffeineLabelState(false);
		PreferenceUtils.setPreferencesEnabled(getPreferenceScreen(), false, "caffeine_lanreren_preference", "caffeine_donate_preference");
		updateActivityIcon(false);
	}

	@Override
	public void onCaffeineActivated(CaffeineService caffeineService) {
		if (!enableCaffeineSwitch.isChecked()) {
			setCaffeineSwitchState(true);
		}
		setCaffeineLabelState(true);
		updateActivityIcon(true);
	}

	@Override
	public void onCaffeineDeactivated(CaffeineService caffeineService) {
		updateActivityIcon(false);
	}
}
