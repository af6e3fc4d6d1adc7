/*
 * Settings screen built on PreferenceActivity that also shows "about" links and reports setting
 * changes to Analytics. onCreate sets the Holo theme on Android 3.0+, then builds the store,
 * website and mail links. On older Android these links are wired into the preferences inflated
 * from XML. On 3.0+ they are handed to an AboutPreferenceFragment instead. The activity registers
 * itself as a listener on the default SharedPreferences for its whole lifetime, from onCreate to
 * onDestroy, and each onStart sends a screen view.
 */
package com.beltarex.gsmlib.ui.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import com.beltarex.gsmlib.DistributionFlavor;
import com.beltarex.gsmlib.ScreenNames;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.ui.chart.AboutPreferenceFragment;
import com.beltarex.gsmlib.util.AdUnits;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.util.Locale;

public class MonitoringPreferenceActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // тема Holo для Android 3.0+
            setTheme(android.R.style.Theme_Holo);
        }
        // setTheme runs before super.onCreate so that the window and views created from here on
        // already use the Holo theme.
        super.onCreate(savedInstanceState);

        // настраиваем ссылки "о программе"; фрагмент создаем только при первом создании Activity
        initAboutLinks(savedInstanceState == null);

        // следим за изменением настроек
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // The keep-screen-on flag is read once per creation. Changing that preference while this
        // screen is open does not touch the window, because onSharedPreferenceChanged only reports
        // the key.
        applyKeepScreenOn();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, so the default preferences stop calling back
        // into a destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * firstCreate is false when the activity is rebuilt from saved state. On 3.0+ nothing is then
     * added, because the fragment manager restores the earlier fragment itself. Below 3.0 the
     * preferences are rebuilt every time.
     */
    private void initAboutLinks(boolean firstCreate) {
        String marketUrl, websiteUrl, emailUrl;

        String packageName = getPackageName();

        // Ссылки "о программе"
        marketUrl = AdUnits.getMarketUrl(DistributionFlavor.flavor, packageName);

        // Only a Russian locale selects the "ru" page. Any other language, for example "uk" or
        // "de", falls back to "en".
        String lang = getCurrentLocale().getLanguage().equals("ru") ? "ru" : "en";
        websiteUrl = "http://site.example/" + lang + "/app-description";
        emailUrl = "mailto:support@mail.example?subject=" + getString(R.string.app_name);

        // Exactly one of the two presentations is used: XML preferences below 3.0, and the
        // fragment only on first creation from 3.0 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // для старых версий Android настраиваем ссылки в старом стиле
            setupAboutPreferences(marketUrl, websiteUrl, emailUrl);
        }
        else if (firstCreate) {
            // для версий начиная с 3.0 - только при первом открытии показываем ссылки в виде фрагмента
            showAboutFragment(marketUrl, websiteUrl, emailUrl);
        }
    }

    private void applyKeepScreenOn() {
        if (MonitoringApplication.getPreferences().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Each link preference gets an ACTION_VIEW intent only if some installed activity resolves it.
     * Otherwise the preference is removed from the about screen, so no entry without a handler is
     * listed.
     */
    protected void setupAboutPreferences(String marketUrl, String websiteUrl, String emailUrl) {
        // настроим ссылки "о программе" для старых версий Android
        addPreferencesFromResource(R.xml.preferences);

        // заполним версию приложения
        Preference pref = findPreference(getString(R.string.preference_key_pref_about_version));
        // The version summary is a fixed string and is not read from the package info, so it must
        // be edited by hand when the version changes.
        pref.setSummary("5.0 (1431)");

        // Ссылки "о программе" для Android 2.3-
        PreferenceScreen aboutPreferences = (PreferenceScreen)getPreferenceScreen().findPreference("preference_screen_about");
        PackageManager pm = getPackageManager();

        // When AdUnits returns no store URL for this flavor and package, the rating entry is
        // dropped without any intent being built.
        final Preference ratingPref = findPreference(getString(R.string.preference_key_pref_about_rating));

        if (marketUrl == null) {
            // нет страницы на маркете -- удаляем
            aboutPreferences.removePreference(ratingPref);
        }
        else {
            // страница на маркете есть -- подставляем явно
            Uri marketUri = Uri.parse(marketUrl);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            // resolveActivity returns null when no installed activity accepts this view intent.
            if (marketIntent.resolveActivity(pm) == null) {
                // нет приложения для маркета -- удаляем
                aboutPreferences.removePreference(ratingPref);
            }
            else {
                // есть приложение для маркета -- подставляем интент
                ratingPref.setIntent(marketIntent);
            }
        }

        // Сайт (интернет-страница)
        Preference sitePref = findPreference(getString(R.string.preference_key_pref_about_site));
        // The summary is set before the check, so the visible text always matches the URL the
        // intent would open.
        sitePref.setSummary(websiteUrl);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
        if (webIntent.resolveActivity(pm) != null) {
            sitePref.setIntent(webIntent);
        }
        else {
            // нет браузера -- удаляем
            aboutPreferences.removePreference(sitePref);
        }

        final Preference facebookPref = findPreference(getString(R.string.preference_key_pref_about_facebook_page));
        // The link target is taken from the preference's own summary text in the XML. That summary
        // must be set, or the toString call fails with a NullPointerException.
        Intent facebookIntent = new Intent(
            Intent.ACTION_VIEW, Uri.parse(facebookPref.getSummary().toString()));
        if (facebookIntent.resolveActivity(pm) != null) {
            facebookPref.setIntent(facebookIntent);
        }
        else {
            // нет приложения для facebook'а -- удаляем
            aboutPreferences.removePreference(facebookPref);
        }

        // Почта
        final Preference mailPref = findPreference(getString(R.string.preference_key_pref_about_mail));
        // The mail entry views a mailto URI whose subject is the app name, so it is shown only
        // when an app handling mailto is installed.
        Intent mailIntent = new Intent();
        mailIntent.setAction(Intent.ACTION_VIEW);
        mailIntent.setData(Uri.parse(emailUrl));

        if (mailIntent.resolveActivity(pm) == null) {
            // нет приложения для почты -- удаляем
            aboutPreferences.removePreference(mailPref);
        }
        else {
            // есть приложение для почты -- подставляем
            mailPref.setIntent(mailIntent);
        }

        Preference descriptionPref = findPreference(getString(R.string.preference_key_pref_about_app_description));
        // The description entry opens a dialog instead of an intent. Returning true marks the
        // click as handled.
        descriptionPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MonitoringPreferenceActivity.this);
                    builder.setTitle(R.string.app_name)
                        .setMessage(R.string.pref_about_app_description_full)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                    return true;
                }
            }
        );
    }

    /**
     * URLs passed here are used only when no fragment with the tag exists yet. A reused fragment
     * keeps the arguments it was created with.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void showAboutFragment(String marketUrl, String websiteUrl, String emailUrl) {
        // если восстановливаем активити из старого состояния, в диспетчере фрагментов будет лежать
        // старый фрагмент. Нет смысла его уничтожать, но следует использовать существующий
        Fragment fragment = getFragmentManager().findFragmentByTag("MonitoringPreferenceFragment");
        if (fragment == null) {
            fragment = AboutPreferenceFragment.newInstance(marketUrl, websiteUrl, emailUrl);
        }

        // Replacing android.R.id.content under the same tag keeps the findFragmentByTag lookup
        // above working on the next call.
        getFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, fragment, "MonitoringPreferenceFragment")
            .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sent on every onStart, so coming back to this screen from another app counts as a new
        // view.
        Analytics.sendScreenView(ScreenNames.getScreenName(MonitoringPreferenceActivity.class));
    }

    private Locale getCurrentLocale() {
        // From Android 7.0 the first entry of the locale list is used. Earlier versions have only
        // the single locale field.
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? getResources().getConfiguration().getLocales().get(0) :
            getResources().getConfiguration().locale;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes reported with a null key are skipped, so every event carries a preference key as
        // its label.
        if (key != null) {
            Analytics.sendEvent("Events", "PreferenceChanged", key);
        }
    }
}
