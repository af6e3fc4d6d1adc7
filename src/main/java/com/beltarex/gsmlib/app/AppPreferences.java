package com.beltarex.gsmlib.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beltarex.gsmsignalmonitoringpro.R;

/**
 * Typed access to the default shared preferences, with key names taken from string resources.
 */
public class AppPreferences {
    /**
     * The preference keys.
     */
    private static final String keepScreenOnKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_keep_screen_on);
    /**
     * All keys are resolved during class initialization through
     * MonitoringApplication.getInstance(). This class must therefore not be loaded before the
     * application instance is set, or its initialization fails.
     */
    private static final String hexFormatKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_hex_format);
    private static final String displayLocationDataKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_display_location_data);
    private static final String locationSearchParamsKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_location_search_params);
    private static final String exportFolderKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_export_folder);
    private static final String displayChartValuesKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_display_chart_values);
    private static final String chartSizeKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_chart_size);
    private static final String logTypeKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_log_type);
    private static final String logSizeKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_log_size);
    private static final String logDelimiterKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_log_delimiter);
    private static final String statsSizeKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_stats_size);
    private static final String launchCounterKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_launch_counter);
    private static final String ratingSuggestionAllowedKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_rating_suggestion_allowed);
    private static final String ratingSuggestionTimeKey = MonitoringApplication.getInstance().getString(R.string.preference_key_pref_rating_suggestion_time);

    /**
     * Underlying preferences object.
     */
    private final SharedPreferences preferences;

    public AppPreferences(Application app) {
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Gets keep screen on preference.
     * @return True if the current preference is "keep screen on".
     */
    public boolean isKeepScreenOn() {
        return preferences.getBoolean(keepScreenOnKey, false);
    }

    /**
     * Gets hex format preference.
     * @return True if the current preference is "hex format".
     */
    public boolean isHexFormat() {
        return preferences.getBoolean(hexFormatKey, false);
    }

    /**
     * Gets display location data preference.
     * @return True if the current preference is "display location data".
     */
    public boolean isDisplayLocationData() {
        return preferences.getBoolean(displayLocationDataKey, false);
    }

    /**
     * Gets current location search parameters.
     * @return True if the selected location search parameters value is "2".
     */
    public boolean isLocationSearchParams() {
        // The value is stored as a string. Only "2" counts, so the default "1" and any other value
        // give false.
        final String locationSearchParams = preferences.getString(locationSearchParamsKey, "1");
        return locationSearchParams.equals("2");
    }

    /**
     * Gets current export folder.
     * @return The export folder name.
     */
    public String getExportFolder() {
        // The default folder name comes from a string resource and is looked up on every call.
        return preferences.getString(exportFolderKey, MonitoringApplication.getInstance().getString(R.string.export_folder));
    }

    /**
     * Gets display chart values preference.
     * @return True if the current preference is "display chart values".
     */
    public boolean isDisplayChartValues() {
        return preferences.getBoolean(displayChartValuesKey, false);
    }

    /**
     * Gets current chart size.
     * @return Current chart size.
     */
    public int getChartSize() {
        // Numeric choices are stored as strings and parsed here. A non-numeric stored value throws
        // NumberFormatException; the default is 60.
        return Integer.parseInt(preferences.getString(chartSizeKey, "60"));
    }

    /**
     * Gets log type preference.
     * @return True if the selected log type value is "2".
     */
    public boolean isLogTypeAlternate() {
        // Only "2" selects the alternate type; the default "1" and any other value do not.
        return preferences.getString(logTypeKey, "1").equals("2");
    }

    /**
     * Gets log size.
     * @return The log size.
     */
    public int getLogSize() {
        // Parsed the same way as the chart size; the default is 3.
        return Integer.parseInt(preferences.getString(logSizeKey, "3"));
    }

    /**
     * Gets log delimiter string.
     * @return User-entered log delimiter string.
     */
    public String getLogDelimiter() {
        return preferences.getString(logDelimiterKey, ",");
    }

    /**
     * Gets current stats size.
     * @return The stats size.
     */
    public int getStatsSize() {
        return Integer.parseInt(preferences.getString(statsSizeKey, "60"));
    }

    /**
     * Returns launch counter.
     * @return Number of launches.
     */
    public int getLaunchCounter() {
        // Returns 0 before the first increment.
        return preferences.getInt(launchCounterKey, 0);
    }

    /**
     * Increments launch counter.
     */
    public void incrementLaunchCounter() {
        // This read-modify-write is not locked, so two concurrent calls can store the same value.
        // apply() updates memory at once and writes to disk asynchronously.
        int counter = getLaunchCounter();
        preferences.edit().putInt(launchCounterKey, counter + 1).apply();
    }

    /**
     * Returns whether it is OK to suggest app rating to the user.
     * @return True if suggestion is allowed.
     */
    public boolean isRatingSuggestionAllowed() {
        // Defaults to true, so suggestions are allowed until explicitly turned off.
        return preferences.getBoolean(ratingSuggestionAllowedKey, true);
    }

    /**
     * Sets or clears rating suggestion allowed preference.
     * @param allow New setting for allowance, true - allowed, false - disallowed.
     */
    public void setRatingSuggestionAllowed(boolean allow) {
        preferences.edit().putBoolean(ratingSuggestionAllowedKey, allow).apply();
    }

    /**
     * Returns time of rating suggestion.
     * @return The stored time, 0 if never set.
     */
    public long getRatingSuggestionTime() {
        return preferences.getLong(ratingSuggestionTimeKey, 0L);
    }

    /**
     * Stores the time of the last rating suggestion.
     * @param time Time of rating suggestion.
     */
    public void setRatingSuggestionTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(ratingSuggestionTimeKey, time);
        editor.apply();
    }
}
