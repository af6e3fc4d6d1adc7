/*
 * Reads one subscription's telephony state through hidden dual-SIM methods of TelephonyManager
 * that a static block looks up once by reflection. isSupported is true only when all three lookups
 * succeeded, and the reflective calls cannot work without them. Network type, operator code and
 * operator name come from getTelephonyProperty keyed by the subscription id. Roaming comes from
 * isNetworkRoamingDs and listener registration from listenDs. Failures inside those calls are
 * rethrown as IllegalStateException carrying only the original message.
 */
package com.beltarex.gsmlib.cellinfo;

import android.annotation.TargetApi;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;
import java.util.List;

public class DualSimTelephonyWrapper extends TelephonyWrapper {
    /**
     * Shared by all instances and set once at class load; null when the lookup failed.
     */
    private static Method listenDsMethod;
    private static Method getTelephonyPropertyMethod;
    private static Method isNetworkRoamingDsMethod;
    private final int subscriptionId;

    DualSimTelephonyWrapper(int subscriptionId) {
        super();
        this.subscriptionId = subscriptionId;
    }

    /**
     * @return true when the hidden dual SIM methods of TelephonyManager
     * were all found on this device.
     */
    static boolean isSupported() {
        return getTelephonyPropertyMethod != null && isNetworkRoamingDsMethod != null && listenDsMethod != null;
    }

    static {
        // One missing method fails the whole block, so the catch resets all three fields to null
        // together.
        try {
            getTelephonyPropertyMethod =
                    TelephonyManager.class.getDeclaredMethod("getTelephonyProperty", String.class, int.class, String.class);
            isNetworkRoamingDsMethod = TelephonyManager.class.getDeclaredMethod("isNetworkRoamingDs", int.class);
            listenDsMethod = TelephonyManager.class.getDeclaredMethod("listenDs", int.class, PhoneStateListener.class, int.class);
        } catch (NoSuchMethodException e) {
            getTelephonyPropertyMethod = null;
            isNetworkRoamingDsMethod = null;
            listenDsMethod = null;
        }
    }

    @Override
    public void listen(PhoneStateListener phoneStateListener, int flags) {
        try {
            assert listenDsMethod != null;
            // Registers the listener for this subscription rather than for the default one, so a
            // CellInfoMonitor hears only its own SIM.
            listenDsMethod.invoke(telephonyManager, subscriptionId, phoneStateListener, flags);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @TargetApi(17)
    @Override
    public List<CellInfo> getAllCellInfo() {
        // Not keyed by subscription, so each instance sees the same cell list.
        return telephonyManager.getAllCellInfo();
    }

    @Override
    public List<NeighboringCellInfo> getNeighboringCellInfo() {
        // No neighbour list here; CellInfoMonitor's legacy path checks for null before using it.
        return null;
    }

    @Override
    public int getNetworkType() {
        try {
            assert getTelephonyPropertyMethod != null;
            // The property has the form "name:number", and "Unknown:0" is the default when it is
            // unset.
            String property = (String) getTelephonyPropertyMethod.invoke(telephonyManager, "gsm.network.type",
                    subscriptionId, "Unknown:0");

            if (!property.contains(":") || property.split(":").length != 2) {
                Crashlytics.logException(new Exception("Unknown network type format in " +
                        "TelephonyManagerWrapperDs", new Exception(property)));
            }

            int networkType;
            if (property == null) {
                networkType = 0;
            } else {
                String[] values = property.split(":");
                if (values.length != 2) {
                    networkType = 0;
                } else {
                    // For the default "Unknown:0" the split gives ["Unknown", "0"] and the result
                    // is 0. A second part that is not a number throws NumberFormatException, which
                    // the catch turns into IllegalStateException.
                    networkType = Integer.valueOf(values[1]);
                }
            }

            return networkType;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public String getOperatorNumeric() {
        try {
            assert getTelephonyPropertyMethod != null;
            // Returns an empty string when unset, and CellInfoMonitor.getOperatorCode then falls
            // back to the service state or the registered cell.
            return (String) getTelephonyPropertyMethod.invoke(telephonyManager, "gsm.operator.numeric",
                    subscriptionId, "");
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public String getOperatorName() {
        try {
            assert getTelephonyPropertyMethod != null;
            return (String) getTelephonyPropertyMethod.invoke(telephonyManager, "gsm.operator.alpha",
                    subscriptionId, "");
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public boolean isNetworkRoaming() {
        try {
            assert isNetworkRoamingDsMethod != null;
            return (Boolean) isNetworkRoamingDsMethod.invoke(telephonyManager, subscriptionId);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
