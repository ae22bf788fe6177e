/*
 * Keeps a checkbox in step with the Caffeine state: it registers as a state listener when created,
 * takes its first check from whether the wake lock is held, and passes each user click to
 * CaffeineServiceState.setActive.
 */
package nl.lanreren.caffeine.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import nl.lanreren.caffeine.service.CaffeineService;
import nl.lanreren.caffeine.service.CaffeineServiceState;

/**
 * A {@link CheckBoxPreference} that reflects and toggles the Caffeine state.
 */
public class CaffeineStatePreference extends CheckBoxPreference implements CaffeineServiceState.OnCaffeineStateChangeListener {
	public CaffeineStatePreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		CaffeineServiceState.addChangeListener(this);
		setChecked(CaffeineServiceState.IsWakeLockHeld());
	}

	@Override
	public boolean isPersistent() {
		// Returning false keeps the check out of shared preferences, so the shown state comes from
		// the listener callbacks instead.
		return false;
	}

	@Override
	protected void onClick() {
		// super.onClick flips the check first, so isChecked here already holds the new value sent
		// to the service.
		super.onClick();
		CaffeineServiceState.setActive(isChecked());
	}

	@Override
	public void onCaffeineEnabled(final CaffeineService caffeineService) {
	}

	@Override
	public void onCaffeineDisable(final CaffeineService caffeineService) {
		setChecked(false);
	}

	/**
	 * @see nl.lanreren.caffeine.service.CaffeineServiceState.OnCaffeineStateChangeListener#onCaffeineActivated(CaffeineService)
	 */
	@Override
	public void onCaffeineActivated(final CaffeineService caffeineService) {
		setChecked(true);
	}

	/**
	 * @see nl.lanreren.caffeine.service.CaffeineServiceState.OnCaffeineStateChangeListener#onCaffeineDeactivated(CaffeineService)
	 */
	@Override
	public void onCaffeineDeactivated(final CaffeineService caffeineService) {
		setChecked(false);
	}
}
