/*
 * Robolectric tests for the settings screen reached from the main activity's drawer. openSettings
 * clicks drawer entry 6, takes the intent that started, builds MonitoringPreferenceActivity from
 * it, and returns the PreferenceFragment placed in android.R.id.content. find looks preferences up
 * by the key held in a string resource. One test changes values through the preference objects and
 * reads them back from AppPreferences and from a new main window. The other installs only a
 * browser and checks which About entries survive and what they open.
 */
package com.beltarex.gsmlib.ui.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.ListView;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.app.AppPreferences;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.ui.chart.AboutPreferenceFragment;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringPreferenceActivityTest {
    @Before
    public void setUp() {
        TestState.reset();
    }

    private PreferenceFragment openSettings() {
        MonitoringBaseActivity main = Robolectric.buildActivity(MonitoringBaseActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MonitoringPreferenceActivity settings = Robolectric.buildActivity(MonitoringPreferenceActivity.class, intent).setup().get();
        // Idling lets the fragment transaction commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference find(PreferenceFragment fragment, int key) {
        return fragment.findPreference(fragment.getString(key));
    }

    @Test
    public void changedSettingsReachThePreferencesAndTheScreen() {
        PreferenceFragment fragment = openSettings();
        assertTrue(fragment instanceof AboutPreferenceFragment);
        PreferenceScreen root = fragment.getPreferenceScreen();
        // There are five top-level entries, the last being the About screen.
        assertEquals(5, root.getPreferenceCount());
        assertEquals("preference_screen_about", root.getPreference(4).getKey());

        ((ListPreference) find(fragment, R.string.preference_key_pref_chart_size)).setValue("120");
        ((CheckBoxPreference) find(fragment, R.string.preference_key_pref_hex_format)).setChecked(true);
        ((EditTextPreference) find(fragment, R.string.preference_key_pref_log_delimiter)).setText(";");
        ((CheckBoxPreference) find(fragment, R.string.preference_key_pref_keep_screen_on)).setChecked(true);

        // Setting the values through the preference objects persists them, so AppPreferences sees
        // them: the list value "120" comes back as the int 120.
        AppPreferences preferences = MonitoringApplication.getPreferences();
        assertEquals(120, preferences.getChartSize());
        assertTrue(preferences.isHexFormat());
        assertEquals(";", preferences.getLogDelimiter());

        // A main activity built after the change must carry FLAG_KEEP_SCREEN_ON in its window
        // flags.
        MonitoringBaseActivity main = Robolectric.buildActivity(MonitoringBaseActivity.class).setup().get();
        int flags = main.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void aboutEntriesFollowTheAppsThatResolveThem() {
        // Only a browser is installed: the site and the Facebook page stay, the store and mail go.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter answers ACTION_VIEW in the DEFAULT category for http and https links, which
        // is what a browser registers.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // A made-up component registered with that filter; nothing else is installed, so other
        // intents resolve to no activity.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(MonitoringApplication.getInstance().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(MonitoringApplication.getInstance().getPackageManager()).addIntentFilterForActivity(browser, filter);

        PreferenceFragment fragment = openSettings();
        // The version entry must get a summary whatever is installed.
        assertNotNull(find(fragment, R.string.preference_key_pref_about_version).getSummary());
        // The rating and mail entries are gone from the screen when nothing resolves them, so
        // lookup returns null.
        assertNull(find(fragment, R.string.preference_key_pref_about_rating));
        assertNull(find(fragment, R.string.preference_key_pref_about_mail));
        Preference site = find(fragment, R.string.preference_key_pref_about_site);
        assertEquals("http", site.getIntent().getData().getScheme());
        assertNotNull(find(fragment, R.string.preference_key_pref_about_facebook_page).getIntent());

        Preference description = find(fragment, R.string.preference_key_pref_about_app_description);
        // Calling the click listener directly must show an AlertDialog whose message is the full
        // description text.
        description.getOnPreferenceClickListener().onPreferenceClick(description);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fragment.getString(R.string.pref_about_app_description_full),
                shadowOf(dialog).getMessage().toString());
    }
}
