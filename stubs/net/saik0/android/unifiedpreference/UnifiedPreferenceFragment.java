/*
 * Stand-in for UnifiedPreference's fragment, which no registry serves. It shows the preferences
 * XML that its arguments (the extras of a header) name under EXTRA_PREFERENCE_RES.
 */
package net.saik0.android.unifiedpreference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class UnifiedPreferenceFragment extends PreferenceFragment {
	/**
	 * Header extra holding the name of the preferences XML resource.
	 */
	public static final String EXTRA_PREFERENCE_RES = "preference_res";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getPreferenceRes(getActivity(), getArguments()));
	}

	static int getPreferenceRes(Context context, Bundle extras) {
		return context.getResources().getIdentifier(extras.getString(EXTRA_PREFERENCE_RES), "xml", context.getPackageName());
	}
}
