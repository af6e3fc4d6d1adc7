/*
 * Reads cell, network-type, operator and roaming data for one SIM through the inherited
 * telephonyManager. In single-SIM mode each query calls the public no-argument API. In dual-SIM
 * mode it calls hidden per-subscription overloads by reflection: int parameters from API 22, long
 * parameters on API 21, and a neutral null, 0 or false below API 21. Those per-subscription calls
 * take the id that getSubscriptionId derives from the constructor value, while getAllCellInfo
 * passes the constructor value unchanged.
 */
package com.beltarex.gsmlib.cellinfo;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.beltarex.gsmlib.util.Reflection;
import com.beltarex.gsmlib.util.SimManager;

import java.lang.reflect.Method;
import java.util.List;

class DefaultTelephony extends TelephonyWrapper {

    /**
     * Hidden per-subscription getAllCellInfo. It is null when the int overload is missing and, on
     * API 21 and later, the long overload is missing too.
     */
    private static Method getAllCellInfoMethod = null;

    /**
     * Fixed at construction; when true, every query except listen goes through the reflective
     * per-subscription paths.
     */
    private final boolean dualSim;
    /**
     * Passed to the hidden SubscriptionManager.getSubId by getSubscriptionId, and passed unchanged
     * to the hidden getAllCellInfo overload.
     */
    private final int subscriptionId;
    /**
     * May be null; getSubscriptionId logs that case to Crashlytics and returns -1.
     */
    private SubscriptionHolder subscriptionWrapper;

    static {
        // The int overload is tried first, and the long overload is looked up only on API 21 and
        // later, so below API 21 a missing int overload leaves the field null.
        try {
            getAllCellInfoMethod = TelephonyManager.class.getDeclaredMethod("getAllCellInfo", int.class);
        } catch (NoSuchMethodException noIntOverload) {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    getAllCellInfoMethod = TelephonyManager.class.getDeclaredMethod("getAllCellInfo", long.class);
                }
            } catch (NoSuchMethodException noLongOverload) {
                getAllCellInfoMethod = null;
            }
        }
    }

    DefaultTelephony(int subscriptionId, boolean dualSim) {
        this.subscriptionId = subscriptionId;
        this.dualSim = dualSim;
        subscriptionWrapper = SubscriptionHolderFactory.create();
    }

    @Override
    public void listen(PhoneStateListener listener, int events) {
        // Registers on the inherited telephonyManager with no subscription argument, even in
        // dual-SIM mode.
        telephonyManager.listen(listener, events);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CellInfo> getAllCellInfo() {
        // The public call is used only for a single SIM on API 17 (JELLY_BEAN_MR1) or later. Dual
        // SIM, and any device below API 17, take the reflective path, which returns null when the
        // hidden method was not found or its call throws; the exception is logged first.
        if (dualSim || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getAllCellInfoMethod != null) {
                try {
                    // Method.invoke unboxes and widens the int argument, so the same call also
                    // works when the resolved overload takes a long.
                    return (List<CellInfo>) getAllCellInfoMethod.invoke(telephonyManager, subscriptionId);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        } else {
            return telephonyManager.getAllCellInfo();
        }

        return null;
    }

    @Override
    public List<NeighboringCellInfo> getNeighboringCellInfo() {
        // Neighbouring cells are reported only in single-SIM mode; dual SIM gets null.
        if (!dualSim) {
            return telephonyManager.getNeighboringCellInfo();
        }

        return null;
    }

    @Override
    public int getNetworkType() {
        // An unknown (0) data type falls back to the voice type. For example, on a dual-SIM API 21
        // device where the hidden getNetworkType(long) fails, the reflection default 0 triggers
        // getVoiceNetworkType(long). Below API 21 in dual-SIM mode both helpers return 0, so the
        // result is 0.
        int type = getNetworkTypeInternal();
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            type = getVoiceNetworkTypeInternal();
        }

        return type;
    }

    private int getNetworkTypeInternal() {
        if (!dualSim) {
            return telephonyManager.getNetworkType();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (Integer) Reflection.invokeWithArg(telephonyManager, "getNetworkType", int.class, getSubscriptionId(), 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (Integer) Reflection.invokeWithArg(telephonyManager, "getNetworkType", long.class, getSubscriptionId(), 0);
        }

        return 0;
    }

    private int getVoiceNetworkTypeInternal() {
        if (!dualSim) {
            // A single SIM below API 24 has no voice-type query and falls through to 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return telephonyManager.getVoiceNetworkType();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (Integer) Reflection.invokeWithArg(telephonyManager, "getVoiceNetworkType", int.class, getSubscriptionId(), 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (Integer) Reflection.invokeWithArg(telephonyManager, "getVoiceNetworkType", long.class, getSubscriptionId(), 0);
        }

        return 0;
    }

    @Override
    public String getOperatorNumeric() {
        if (!dualSim) {
            return telephonyManager.getNetworkOperator();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (String) Reflection.invokeWithArg(telephonyManager, "getNetworkOperator", int.class, getSubscriptionId(), null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (String) Reflection.invokeWithArg(telephonyManager, "getNetworkOperatorForSubscription", int.class, getSubscriptionId(), null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (String) Reflection.invokeWithArg(telephonyManager, "getNetworkOperator", long.class, getSubscriptionId(), null);
        }

        return null;
    }

    @Override
    public String getOperatorName() {
        if (!dualSim) {
            return telephonyManager.getNetworkOperatorName();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (String) Reflection.invokeWithArg(telephonyManager, "getNetworkOperatorName", int.class, getSubscriptionId(), null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (String) Reflection.invokeWithArg(telephonyManager, "getNetworkOperatorName", long.class, getSubscriptionId(), null);
        }

        return null;
    }

    @Override
    public boolean isNetworkRoaming() {
        if (!dualSim) {
            return telephonyManager.isNetworkRoaming();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return (Boolean) Reflection.invokeWithArg(telephonyManager, "isNetworkRoaming", int.class, getSubscriptionId(), false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (Boolean) Reflection.invokeWithArg(telephonyManager, "isNetworkRoaming", long.class, getSubscriptionId(), false);
        }

        return false;
    }

    int getSubscriptionId() {
        // Starts at -1 and stays -1 when the holder is null or the API is below 21.
        int subscriptionId = -1;

        if (subscriptionWrapper == null) {
            Exception e = new Exception("SubscriptionManagerWrapper is null. Dual SIM phone: " + SimManager.getInstance().hasDualSim());
            Crashlytics.logException(e);
        } else {
            SubscriptionManager subscriptionManager = subscriptionWrapper.subscriptionManager;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The hidden getSubId returns an array and only its first element is used. The
                // {-1} default makes a failed reflective call yield -1.
                int[] intId = (int[]) Reflection.invokeWithArg(subscriptionManager, "getSubId", int.class, this.subscriptionId, new int[]{-1});
                subscriptionId = (intId == null) ? -1 : intId[0];
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 the id comes back as long[], and its first element is narrowed to int.
                long[] longId = (long[]) Reflection.invokeWithArg(subscriptionManager, "getSubId", int.class, this.subscriptionId, new long[]{-1});
                if (longId != null) {
                    subscriptionId = (int)longId[0];
                }
            }
        }
        return subscriptionId;
    }

}
