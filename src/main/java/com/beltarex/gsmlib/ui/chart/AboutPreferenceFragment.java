/*
 * Builds the app's settings screen from an XML resource, gives five sub-screens vector icons, and
 * wires the items of the about section. newInstance stores a store URI, a site URI and a mail URI
 * in the arguments bundle, and onCreate reads them back, so the fragment must be created through
 * newInstance. Each link item gets a VIEW intent when some installed activity resolves it and is
 * removed from the about screen when none does. While resumed, the fragment listens to shared
 * preference changes and reports each one to Analytics.
 */
package com.beltarex.gsmlib.ui.chart;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.graphics.drawable.VectorDrawableCompat;

import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmsignalmonitoringpro.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The three keys written here are the ones onCreate reads back; a fragment built with its bare
     * constructor has no arguments bundle for onCreate to read.
     */
    public static AboutPreferenceFragment newInstance(String storeUri, String siteUri, String mailTo) {
        AboutPreferenceFragment instance = new AboutPreferenceFragment();
        Bundle args = new Bundle();
        args.putString("key_store_uri", storeUri);
        args.putString("key_site_uri", siteUri);
        args.putString("key_mail_to", mailTo);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before every lookup below, since findPreference only finds items in the
        // hierarchy this call inflates.
        addPreferencesFromResource(R.xml.preferences);

        // Each string serves as the key of a sub-screen; setPreferenceIcon looks the screen up by
        // it and attaches the themed drawable.
        setPreferenceIcon(getString(R.string.preference_screen_common), R.drawable.ic_preferences);
        setPreferenceIcon(getString(R.string.preference_screen_chart), R.drawable.ic_line_chart);
        setPreferenceIcon(getString(R.string.preference_screen_log), R.drawable.ic_log_entries);
        setPreferenceIcon(getString(R.string.preference_screen_stats), R.drawable.ic_pie_chart);
        setPreferenceIcon(getString(R.string.preference_screen_about), R.drawable.ic_info);

        Preference versionPref = findPreference(getString(R.string.preference_key_pref_about_version));
        // The summary is a fixed literal here, not read from the installed package's version info.
        versionPref.setSummary("5.0 (1431)");

        // The link items that cannot be opened are removed through this sub-screen rather than the
        // root screen.
        PreferenceScreen aboutScreen = (PreferenceScreen) getPreferenceScreen()
                .findPreference("preference_screen_about");
        PackageManager packageManager = getActivity().getPackageManager();
        final String storeUri = getArguments().getString("key_store_uri");
        final Preference ratePref = findPreference(getString(R.string.preference_key_pref_about_rating));

        // An item whose intent no installed app can handle is removed from the screen
        if (storeUri == null) {
            aboutScreen.removePreference(ratePref);
        } else {
            Uri googlePlayUri = Uri.parse(storeUri);
            final Intent rateIntent = new Intent(Intent.ACTION_VIEW, googlePlayUri);

            if (rateIntent.resolveActivity(packageManager) == null) {
                aboutScreen.removePreference(ratePref);
            } else {
                ratePref.setIntent(rateIntent);
            }
        }

        final String siteUri = getArguments().getString("key_site_uri");
        final Preference sitePref = findPreference(getString(R.string.preference_key_pref_about_site));
        // The summary shows the raw URI text, set before resolution, so it is set even on an item
        // that is then removed.
        sitePref.setSummary(siteUri);

        final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUri));
        if (websiteIntent.resolveActivity(packageManager) == null) {
            aboutScreen.removePreference(sitePref);
        } else {
            sitePref.setIntent(websiteIntent);
        }

        final Preference fbPref = findPreference(getString(R.string.preference_key_pref_about_facebook_page));

        // Open the Facebook page given in the preference summary
        final Intent facebookPageIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(fbPref.getSummary().toString()));
        if (facebookPageIntent.resolveActivity(packageManager) == null) {
            aboutScreen.removePreference(fbPref);
        } else {
            fbPref.setIntent(facebookPageIntent);
        }

        final String mailTo = getArguments().getString("key_mail_to");
        final Preference mailPref = findPreference(getString(R.string.preference_key_pref_about_mail));

        // Open the Email app for the configured e-mail address
        final Intent mailToIntent = new Intent();
        mailToIntent.setAction(Intent.ACTION_VIEW);
        // The argument is parsed whole, so it must already be a full URI with its scheme; no
        // scheme is added here.
        mailToIntent.setData(Uri.parse(mailTo));
        if (mailToIntent.resolveActivity(packageManager) == null) {
            aboutScreen.removePreference(mailPref);
        } else {
            mailPref.setIntent(mailToIntent);
        }

        Preference descriptionPref = findPreference(
                getString(R.string.preference_key_pref_about_app_description)
        );
        // The short summary opens the full description in a dialog; returning true marks the click
        // as handled so no other action runs.
        descriptionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.pref_about_app_description_full)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means changes made while the screen is
        // hidden are not reported.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The event carries the changed key plus the whole map as text, so every stored value goes
        // out, not only the changed one.
        Analytics.sendEvent("PreferencesChanged", key, sharedPreferences.getAll().toString());
    }

    /**
     * The vector is inflated against the activity's theme so theme attributes inside it resolve,
     * then set as the icon of the preference with the given key.
     */
    private void setPreferenceIcon(String preferenceScreenName, int iconRes) {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(
                getActivity().getResources(),
                iconRes,
                getActivity().getTheme()
        );
        findPreference(preferenceScreenName).setIcon(drawable);
    }

}
