/*
 * Stand-in for UnifiedPreference's activity, which no registry serves. In single pane, the only
 * mode the app uses, the preferences that each header of the headers file names are put on the
 * activity's own screen.
 */
package net.saik0.android.unifiedpreference;

import java.util.ArrayList;
import java.util.List;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class UnifiedSherlockPreferenceActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	public void setHeaderRes(int headerRes) {
		List<Header> headers = new ArrayList<Header>();
		loadHeadersFromResource(headerRes, headers);
		for (Header header : headers) {
			addPreferencesFromResource(UnifiedPreferenceFragment.getPreferenceRes(this, header.fragmentArguments));
		}
	}
}
