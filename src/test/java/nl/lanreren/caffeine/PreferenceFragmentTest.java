/*
 * Loads the first header of the app's headers file into Android's own preference activity and
 * checks the fragment it names, in the same way Android resolves a header. The test checks the
 * preferences the fragment shows, checks that the run-at-boot entry is enabled only once the
 * service is on, and checks that changing the shortcut preference broadcasts a refresh.
 */
package nl.lanreren.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;


public class PreferenceFragmentTest extends CaffeineTestCase {
	/** Android's own preference activity, which reads the headers file and hosts its fragment. */
	public static class HeaderHost extends PreferenceActivity {
	}

	@Test
	public void headerFragmentShowsThePreferencesAndFollowsTheService() {
		PreferenceActivity host = Robolectric.setupActivity(HeaderHost.class);
		List<Header> headers = new ArrayList<Header>();
		host.loadHeadersFromResource(R.xml.pref_headers, headers);
		// Builds the fragment from the header's class name and arguments, as the platform does
		// when a header is picked.
		PreferenceFragment fragment = (PreferenceFragment) Fragment.instantiate(host, headers.get(0).fragment, headers.get(0).fragmentArguments);
		// commitNow runs the fragment's onCreate before the lookups below; a plain commit would
		// leave the preferences unloaded.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		idle();

		assertEquals("Caffeine v2.1.3 (25-release)", fragment.findPreference("caffeine_lanreren_preference").getTitle());
		// The shortcut action entry must be absent from this screen, not merely disabled.
		assertNull(fragment.findPreference("caffeine_shortcut_action_preference"));
		// Disabled while the service is off, and enabled only after enableService, so the fragment
		// follows the service state live.
		assertFalse(fragment.findPreference("caffeine_runatboot_preference").isEnabled());
		assertTrue(fragment.findPreference("caffeine_donate_preference").isEnabled());
		enableService();
		assertTrue(fragment.findPreference("caffeine_runatboot_preference").isEnabled());

		// Writing this key must broadcast a refresh, and the refresh must be the newest broadcast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("caffeine_shortcut_preference", "show_no_icon").commit();
		List<android.content.Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("nl.lanreren.caffeine.refresh", broadcasts.get(broadcasts.size() - 1).getAction());
	}
}
