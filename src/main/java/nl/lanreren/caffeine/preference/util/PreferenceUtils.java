/*
 * Fills in the about and donate entries of a settings screen and toggles preferences in bulk. Each
 * public overload takes an activity or a fragment, looks up preferences by key and passes them to
 * a private helper. The helper does nothing when the activity or the looked-up preference is null.
 * Donation status is cached in the default shared preferences under caffeine_donated_preference.
 * Once that flag is set, or a background purchase check or a finished donation dialog reports
 * success, SetDonated turns the donate entry into a non-clickable thank-you placed just above the
 * about entry.
 */
package nl.lanreren.caffeine.preference.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import nl.lanreren.caffeine.R;
import nl.lanreren.caffeine.donation.DonationHelperSimple;
import nl.lanreren.caffeine.preference.activity.PreferenceActivity;

public class PreferenceUtils {
    public static void SetAppVersion(PreferenceActivity activity, String key)
    {
        Preference aboutPreference = activity.findPreference(key);
        SetAppVersion(aboutPreference,activity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void SetAppVersion(PreferenceFragment fragment, String key)
    {
        Preference aboutPreference = fragment.findPreference(key);
        // getActivity() returns null when the fragment is not attached; the private helper then
        // skips all work.
        SetAppVersion(aboutPreference,fragment.getActivity());
    }

    private static void SetAppVersion(Preference prefItem, final Activity activity)
    {
        if (activity != null ) {
            if (prefItem != null) {
                String appName = activity.getString(R.string.app_name);
                String versionName = "2.1.3";
                int versionCode = 25;
                String flavor = "release";
                // Builds "<app_name> v2.1.3 (25-release)" from the hard-coded version values; %s
                // accepts the int version code as well.
                String title = String.format("%s v%s (%s-%s)", appName, versionName, versionCode, flavor);
                prefItem.setTitle( title);

                Calendar cal = Calendar.getInstance();
                // The summary must already be set; the literal [year] placeholder in it is
                // replaced with the current year from the device calendar.
                prefItem.setSummary(prefItem.getSummary().toString().replace("[year]", String.valueOf(cal.get(Calendar.YEAR))));

                prefItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // Opens this app's own store page through a market: URI. The exception
                            // is swallowed, so a device with nothing to handle that URI simply
                            // does nothing.
                            String marketLink = String.format("market://details?id=%s", activity.getPackageName());
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(marketLink));
                            activity.startActivity(browserIntent);
                        } catch (Exception e) {
                        }
                        // Returning false leaves the click to the preference's default handling.
                        return false;

                    }

                });
            }
        }
    }

    public static void SetDonate(PreferenceActivity activity,String donatePreferenceKey, String aboutPreferenceKey)
    {
        final  Preference donatePreference = activity.findPreference(donatePreferenceKey);
        final  Preference aboutPreference = activity.findPreference(aboutPreferenceKey);
        SetDonate(donatePreference, aboutPreference, activity);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void SetDonate(PreferenceFragment fragment,String donatePreferenceKey, String aboutPreferenceKey)
    {
        final  Preference donatePreference = fragment.findPreference(donatePreferenceKey);
        final  Preference aboutPreference = fragment.findPreference(aboutPreferenceKey);
        SetDonate(donatePreference, aboutPreference, fragment.getActivity());
    }

    private static void SetDonate(final  Preference donatePreference, final Preference aboutPreference, final Activity activity)
    {

        if(activity !=null )
        {
            if(donatePreference!=null)
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                // With the cached flag set, the entry is shown as donated at once and the purchase
                // check and click handler are skipped.
                boolean hasDonated = pref.getBoolean("caffeine_donated_preference",false);
                if(hasDonated)
                {

                    SetDonated(donatePreference,aboutPreference,activity);

                    return;
                }

                // Order -1 moves the donate entry ahead of siblings that have non-negative orders.
                donatePreference.setOrder(-1);
                //Check paid setting in background
                checkDonationsAsyncIfNeeded(donatePreference,aboutPreference,activity);
                donatePreference.setOnPreferenceClickListener(new  Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        DonationHelperSimple dialog =new DonationHelperSimple(activity,new DonationHelperSimple.DonationSucceeded() {
                            @Override
                            public void onDonationSucceeded() {
                                // On success the entry is switched to its donated form straight
                                // from the dialog callback.
                                SetDonated(donatePreference,aboutPreference,activity);
                            }
                        });
                        dialog.show();
                        return false;
                    }
                });


            }
        }



    }

    /**
     * A negative result or a failure leaves the entry unchanged, so the user can still donate.
     */
    private static void checkDonationsAsyncIfNeeded(final  Preference prefItem, final Preference aboutPreference, final Activity activity)
    {
        DonationHelperSimple.checkHasDonationsAsync(activity, new DonationHelperSimple.HasDonationListener() {
            @Override
            public void onResultHasPurchases(boolean hasDonations) {

                if(hasDonations)
                {
                    SetDonated(prefItem,aboutPreference,activity);
                }

            }

            @Override
            public void onFailure() {
                // do nothing
            }
        });
    }

    private static void SetDonated(Preference donatePreference,Preference aboutPreference,Activity activity)
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("caffeine_donated_preference", true);
        // commit() writes synchronously, so the next SetDonate on any screen reads true and skips
        // the purchase check.
        editor.commit();
        // Places donate directly before about; for example, an about order of 5 gives the donate
        // entry order 4.
        donatePreference.setOrder(aboutPreference.getOrder()-1);
        donatePreference.setTitle(R.string.donated_exclamation);

        String thanksForDonationText = activity.getString(R.string.thanks_for_donation);
        // Character.toChars turns the supplementary code point into two UTF-16 chars, which are
        // appended after the thanks text.
        donatePreference.setSummary(thanksForDonationText + " " + new String(Character.toChars(0x1F604)));
        // Clearing the listener and making the entry unselectable stops the donation dialog from
        // opening again.
        donatePreference.setOnPreferenceClickListener(null);
        donatePreference.setSelectable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            donatePreference.setIcon(R.drawable.ic_preference_donated);
        }
    }

    /**
     * Checks only the direct children of the screen, not the contents of nested categories or
     * screens. Keys are matched exactly, and a null screen does nothing. Example: children a,
     * about and donate with enabled=false and except keys about and donate disables only a.
     */
    public  static  void  setPreferencesEnabled(PreferenceScreen preferenceScreen, boolean enabled, String... exceptKeys)
    {
        List<String> exceptionKeys = Arrays.asList(exceptKeys);
        if(preferenceScreen!=null)
        {
            for(int i =0 ; i < preferenceScreen.getPreferenceCount();i++)
            {
                Preference pref = preferenceScreen.getPreference(i);
                if(!exceptionKeys.contains(pref.getKey()))
                {
                    pref.setEnabled(enabled);
                }
            }
        }
    }
}
