/*
 * Keeps the settings screen in step with the keep-awake service. While resumed, it listens to
 * shared preference changes and to service state, and it enables or disables every top-level
 * preference except the about and donate entries according to whether the service is running.
 * onResume registers both listeners and onPause removes them, so callbacks only arrive while the
 * screen is resumed. Edits to the two shortcut preferences are passed on as a refresh broadcast.
 */
package nl.lanreren.caffeine.preference.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.preference.Preference;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;

import nl.lanreren.caffeine.intent.receivers.CaffeineIntentReceiver;
import nl.lanreren.caffeine.preference.util.PreferenceUtils;
import nl.lanreren.caffeine.service.CaffeineService;
import nl.lanreren.caffeine.service.CaffeineServiceState;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CaffeinePreferenceFragment extends UnifiedPreferenceFragment implements CaffeineServiceState.OnCaffeineStateChangeListener, OnSharedPreferenceChangeListener {
	@Override
	public void onResume()
	{
		super.onResume();
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);
		CaffeineServiceState.addChangeListener(this);
		PreferenceUtils.SetAppVersion(this,"caffeine_lanreren_preference");
		PreferenceUtils.SetDonate(this,"caffeine_donate_preference","caffeine_lanreren_preference");

        // Sets the initial state here, because no enable or disable callback fires for a service
        // that was already running before this screen resumed.
        boolean enabled = CaffeineServiceState.IsForegroundService();
        PreferenceUtils.setPreferencesEnabled(getPreferenceScreen(),enabled,"caffeine_lanreren_preference","caffeine_donate_preference");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Already removed when resumed a second time
            Preference shortcutActionPreference = findPreference("caffeine_shortcut_action_preference");
            if (shortcutActionPreference != null) {
                // On the first resume the shortcut action entry is taken off the screen, so on API
                // 11 and later it is never shown.
                getPreferenceScreen().removePreference(shortcutActionPreference);
            }
        }
    }

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		CaffeineServiceState.removeChangeListener(this);
	}

	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the two shortcut keys trigger a broadcast; a change to any other key is ignored.
        if ("caffeine_shortcut_preference".equals(key) || "caffeine_shortcut_action_preference".equals(key))
        {
            // Explicit intent to the receiver class, with the refresh action the receiver is
            // expected to handle.
            Intent intent = new Intent(getActivity(),CaffeineIntentReceiver.class);
            intent.setAction("nl.lanreren.caffeine.refresh");
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onCaffeineEnabled(CaffeineService service) {
        // Only direct children of the screen are toggled, so the about and donate entries stay
        // usable whatever the service state.
        PreferenceUtils.setPreferencesEnabled(getPreferenceScreen(),true,"caffeine_lanreren_preference","caffeine_donate_preference");
    }

    @Override
    public void onCaffeineDisable(CaffeineService service) {
        PreferenceUtils.setPreferencesEnabled(getPreferenceScreen(),false,"caffeine_lanreren_preference","caffeine_donate_preference");
    }

    @Override
    public void onCaffeineActivated(CaffeineService service) { /*We don't care*/ }

    @Override
    public void onCaffeineDeactivated(CaffeineService service) { /*We don't care*/ }
}
