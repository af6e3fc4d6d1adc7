/*
 * Listens for SIM slot changes, picks the active slot's CellInfoMonitor and reports what it sees
 * about the serving operator to analytics. Each call refreshes the cached network type, country
 * code, network code and operator name. It then sends each kind of event at most once per tracker,
 * guarded by the boolean flags. Calls run only when phone-state access is allowed, and any
 * exception is logged to Crashlytics instead of reaching the slot monitor.
 */
package com.beltarex.gsmlib.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.beltarex.gsmlib.cellinfo.CellInfoMonitor;
import com.beltarex.gsmlib.cellinfo.SimSlotMonitor;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.CellInfoUtils;
import com.beltarex.gsmlib.util.OperatorIcons;

/**
 * Reports operator statistics to analytics.
 */
@SuppressWarnings("WeakerAccess")
class OperatorStatsTracker implements SimSlotMonitor.SlotListener {
    private static final String TAG = OperatorStatsTracker.class.getSimpleName();

    /**
     * Last non-empty values seen; an empty or unchanged reading never overwrites them, so they
     * keep the previous value.
     */
    private String networkTypeName;
    private String networkTypeFamily;
    private String mobileCountryCode;
    private String mobileNetworkCode;
    private String operatorName;

    /**
     * One-shot flags: once set they stay set for the life of this tracker, so each event is sent
     * at most once.
     */
    private boolean operatorWithoutLogoReported;
    private boolean operatorWithoutLogo2Reported;
    private boolean operatorLogoFoundReported;
    private boolean operatorLogoFound2Reported;
    private boolean cellInfoSaved;

    @Override
    public void onSlotsChanged(CellInfoMonitor slot0Monitor, CellInfoMonitor slot1Monitor, CellInfoMonitor defaultMonitor) {
        try {
            // Before API 23 the permission is granted at install, so only newer systems need the
            // runtime check; without the permission nothing is read.
            if (Build.VERSION.SDK_INT < 23 || android.support.v4.content.ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                final CellInfoMonitor mainMonitor = SimSlotMonitor.selectActiveMonitor(slot0Monitor, slot1Monitor, defaultMonitor);
                if (mainMonitor != null) {
                    updateOperatorInfo(mainMonitor);
                }
            }
        } catch (Exception ex) {
            // Covers failures in selection, reading or sending, so one bad reading is logged
            // rather than thrown back to the slot monitor.
            Crashlytics.logException(ex);
        }
    }

    /**
     * Tries to send analytics on the connected operator.
     * @param monitor A CellInfoMonitor.
     */
    private void updateOperatorInfo(CellInfoMonitor monitor) {
        int type = monitor.getNetworkType();
        String typeName = CellInfoUtils.getNetworkTypeName(type);
        if (!TextUtils.isEmpty(typeName) && !typeName.equals(networkTypeName)) {
            networkTypeName = typeName;
        }
        String typeFamily = CellInfoUtils.getNetworkTypeFamily(type);
        if (!TextUtils.isEmpty(typeFamily) && !typeFamily.equals(networkTypeFamily)) {
            networkTypeFamily = typeFamily;
        }
        String operatorCode = monitor.getOperatorCode();
        String countryCode;
        // The first three digits are the country code, for example "25001" gives "250"; shorter
        // codes give null.
        if (!TextUtils.isEmpty(operatorCode) && operatorCode.length() >= 3) {
            countryCode = operatorCode.substring(0, 3);
        } else {
            countryCode = null;
        }
        if (!TextUtils.isEmpty(countryCode) && !countryCode.equals(mobileCountryCode)) {
            mobileCountryCode = countryCode;
        }
        // What follows the country code is the network code, so "25001" gives "01".
        String netCode = !TextUtils.isEmpty(operatorCode) ? operatorCode.substring(3) : null;
        if (!TextUtils.isEmpty(netCode) && !netCode.equals(mobileNetworkCode)) {
            mobileNetworkCode = netCode;
        }
        String name = monitor.getOperatorName();
        if (!TextUtils.isEmpty(name) && !name.equals(operatorName)) {
            operatorName = name;
        }

        // Uses this call's values, not the cached fields, so the event waits until a single
        // reading has all five parts.
        if (!cellInfoSaved && !TextUtils.isEmpty(typeFamily) && !TextUtils.isEmpty(typeName)
                && !TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(netCode) && !TextUtils.isEmpty(name)) {
            Analytics.sendCustomEvent(typeFamily, typeName, countryCode, netCode, name);
            cellInfoSaved = true;
        }

        if (!TextUtils.isEmpty(operatorCode)) {
            boolean iconFound = OperatorIcons.hasIconForCode(operatorCode);
            // Sent only when no icon is found for the code; while an icon is found the flag stays
            // clear and a later code can still be reported. A null name is appended as the text
            // "null".
            if (!operatorWithoutLogoReported && !iconFound) {
                Analytics.sendEvent("Statistics", "OperatorWithoutLogo", operatorCode + " " + name);
                operatorWithoutLogoReported = true;
            }
        }
        if (!TextUtils.isEmpty(name)) {
            boolean iconFound = OperatorIcons.hasIconForName(name);
            if (!operatorWithoutLogo2Reported && !iconFound) {
                Analytics.sendEvent("Statistics", "OperatorWithoutLogo2", name);
                operatorWithoutLogo2Reported = true;
            }
        }
        if (!TextUtils.isEmpty(operatorCode)) {
            boolean iconFound = OperatorIcons.hasIconForCode(operatorCode);
            // Unlike the checks above, this reports the lookup result, true or false, once on the
            // first non-empty code.
            if (!operatorLogoFoundReported) {
                Analytics.sendEvent("Statistics", "OperatorLogoFound", String.valueOf(iconFound));
                operatorLogoFoundReported = true;
            }
        }
        if (!TextUtils.isEmpty(name)) {
            boolean iconFound = OperatorIcons.hasIconForName(name);
            if (!operatorLogoFound2Reported) {
                Analytics.sendEvent("Statistics", "OperatorLogoFound2", String.valueOf(iconFound));
                operatorLogoFound2Reported = true;
            }
        }
    }
}
