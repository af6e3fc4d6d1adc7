/*
 * Detects, once per process until reset, whether the device has two SIM slots, which slots hold a
 * ready SIM, and which slot is active. On first call, getInstance uses the public
 * SubscriptionManager on API 22 and later, hidden TelephonyManager calls on API 21, and a chain of
 * reflective per-slot queries below that. It then derives the active slot from the readiness flags
 * and, when both slots are ready, from the default subscription. Later calls return the stored
 * values unchanged; reset discards them so the next getInstance detects again.
 */
package com.beltarex.gsmlib.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.beltarex.gsmlib.app.MonitoringApplication;

public final class SimManager {

    private static SimManager instance = null;

    /**
     * Null means the state is unknown; isSlotReady treats that as not ready.
     */
    private Boolean slot0Ready = null;
    /**
     * Stays null when slot 1 was not queried or no query answered for it; below API 21 that
     * decides dualSim.
     */
    private Boolean slot1Ready = null;
    private boolean dualSim;
    /**
     * -1 means no ready SIM; otherwise the value is 0 or 1.
     */
    private int activeSlot = -1;

    private SimManager() {
    }

    public static SimManager getInstance() {
        if (instance == null) {
            instance = new SimManager();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) MonitoringApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                SubscriptionInfo slot0Info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                // A slot counts as ready when an active subscription sits in it, and the device
                // counts as dual-SIM when more than one active subscription is allowed.
                instance.slot0Ready = (slot0Info != null);

                instance.dualSim = (subscriptionManager.getActiveSubscriptionInfoCountMax() > 1);
                if (instance.dualSim) {
                    SubscriptionInfo slot1Info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
                    instance.slot1Ready = (slot1Info != null);
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                TelephonyManager telephonyManager = (TelephonyManager) MonitoringApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                //noinspection ConstantConditions
                int phoneCount = (int) Reflection.invokeNoArg(telephonyManager, "getPhoneCount", 0);
                // A failed hidden getPhoneCount call returns the default 0, so the device is then
                // treated as single-SIM.
                instance.dualSim = phoneCount > 1;

                // The failure default 0 is SIM_STATE_UNKNOWN, not SIM_STATE_READY, so a failed
                // query reads as not ready.
                int slot0State = (int) Reflection.invokeWithArg(telephonyManager, "getSimState", int.class, 0, 0);
                instance.slot0Ready = (slot0State == TelephonyManager.SIM_STATE_READY);

                if (instance.dualSim) {
                    int slot1State = (int) Reflection.invokeWithArg(telephonyManager, "getSimState", int.class, 1, 0);
                    instance.slot1Ready = (slot1State == TelephonyManager.SIM_STATE_READY);
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) MonitoringApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                // Baseline from the public single-SIM query; it survives only if no strategy below
                // sets slot 0.
                instance.slot0Ready = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
                instance.slot1Ready = null;

                // Three strategies are tried in order: a per-slot MultiSimTelephonyManager, then
                // getSimStateGemini(int), then getSimState(int). Each strategy stops at its first
                // failure, so slot 0 may already hold its value when slot 1 fails, and the next
                // strategy overwrites it. If all three fail, slot1Ready stays null.
                try {
                    instance.slot0Ready = querySimStateGemini(0);
                    instance.slot1Ready = querySimStateGemini(1);
                } catch (SimQueryException exception1) {
                    try {
                        instance.slot0Ready = querySimState("getSimStateGemini", 0);
                        instance.slot1Ready = querySimState("getSimStateGemini", 1);
                    } catch (SimQueryException exception2) {
                        try {
                            instance.slot0Ready = querySimState("getSimState", 0);
                            instance.slot1Ready = querySimState("getSimState", 1);
                        } catch (SimQueryException ex) {
                            Crashlytics.logException(new Exception("SIM states unknown"));
                        }
                    }
                }

                // Below API 21 the device counts as dual-SIM only when some strategy answered for
                // slot 1.
                instance.dualSim = (instance.slot1Ready != null);
            }

            // Without a slot-1 result, slot 0 is active if it is ready, and otherwise no slot is.
            if (instance.slot1Ready == null) {
                if (instance.slot0Ready) {
                    instance.activeSlot = 0;
                } else {
                    instance.activeSlot = -1;
                }
            } else {
                // For example, if both slots are ready and the default subscription sits in slot
                // 1, the result is 1. A failed lookup or a slot index outside 0..1 leaves -1,
                // which is handled below.
                if (instance.slot0Ready && instance.slot1Ready) {
                    // Both SIMs are ready: find active one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) MonitoringApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                        int subscriptionId = -1;
                        // API 24 and later have a public static default id. API 22 and 23 use the
                        // hidden getDefaultSubId, which gives -1 on failure.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            subscriptionId = SubscriptionManager.getDefaultSubscriptionId();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            subscriptionId = (int) Reflection.invokeNoArg(subscriptionManager, "getDefaultSubId", -1);
                        }

                        if (subscriptionId != -1) {
                            SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
                            // getActiveSubscriptionInfo returns null when the id has no active
                            // subscription, and -1 is used then.
                            int slotIndex = info != null ? info.getSimSlotIndex() : -1;
                            if ((slotIndex == 0) || (slotIndex == 1)) {
                                instance.activeSlot = slotIndex;
                            }
                        }
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                        TelephonyManager telephonyManager = (TelephonyManager) MonitoringApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                        //noinspection ConstantConditions
                        long subscriptionId = (long) Reflection.invokeNoArg(telephonyManager, "getDefaultSubscription", -1L);
                        if (subscriptionId != -1) {
                            // The hidden static getSlotId maps the long id to a slot, and the -1
                            // default covers a failed call.
                            int slotIndex = (int) Reflection.invokeStatic("android.telephony.SubscriptionManager", "getSlotId", long.class, subscriptionId, -1);
                            if ((slotIndex == 0) || (slotIndex == 1)) {
                                instance.activeSlot = slotIndex;
                            }
                        }
                    }

                    // Reached whenever no lookup found a slot, including every case below API 21
                    // with both slots ready; slot 0 is then assumed after logging.
                    if (instance.activeSlot == -1) {
                        Crashlytics.logException(new Throwable("Unable to define active SIM slot index.", new Exception("Model: " + Build.MODEL + ". Android: " + Build.VERSION.SDK_INT)));

                        instance.activeSlot = 0;
                    }
                } else if (!instance.slot0Ready && instance.slot1Ready) {
                    instance.activeSlot = 1;
                } else if (instance.slot0Ready && !instance.slot1Ready) {
                    instance.activeSlot = 0;
                } else {
                    instance.activeSlot = -1;
                }
            }
        }

        return instance;
    }

    /**
     * The next getInstance runs detection again and returns a new object, while references to the
     * old one keep their values.
     */
    public static void reset() {
        instance = null;
    }
    
    public boolean hasDualSim() {
        return dualSim;
    }
    
    /**
     * Only slots 0 and 1 are known; any other index, and a null state, return false.
     */
    public boolean isSlotReady(int slot) {
        boolean slotReady = false;
        
        switch (slot) {
        case 0:
        	slotReady = (slot0Ready == Boolean.TRUE);
        	break;
        case 1:
        	slotReady = (slot1Ready == Boolean.TRUE);
        	break;
        }
        
        return slotReady;
    }
    
    public int getActiveSlot() {
        return activeSlot;
    }
    
    /**
     * Finds a public method, possibly inherited, on the runtime TelephonyManager class. The result
     * is read as an int via toString and compared with SIM_STATE_READY, and a null result returns
     * null. Any lookup, call or parse failure throws SimQueryException so the caller moves on to
     * the next strategy.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private static Boolean querySimState(String methodName, int simIndex) throws SimQueryException {
        TelephonyManager telephonyManager = (TelephonyManager) MonitoringApplication.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            //noinspection ConstantConditions
            Object result = Class.forName(telephonyManager.getClass().getName()).getMethod(methodName, int.class).invoke(telephonyManager, simIndex);

            return (result != null) ? (Integer.parseInt(result.toString()) == TelephonyManager.SIM_STATE_READY) : null;
        } catch (Exception ex) {
            throw new SimQueryException(methodName);
        }
    }

    /**
     * Reads the state from a per-slot manager. A missing manager and a failing getSimState both
     * throw SimQueryException, so a Boolean is returned only on success.
     */
    private static Boolean querySimStateGemini(int simIndex) throws SimQueryException {
        // invokeStatic returns the null default when the class or its getDefault(int) is absent,
        // which leads to the exception after the try.
        TelephonyManager simTelephonyManager = (TelephonyManager) Reflection.invokeStatic("android.telephony.MultiSimTelephonyManager", "getDefault", int.class, simIndex, null);

        try {
        	if (simTelephonyManager != null) {
        		return simTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        	}
        } catch (Exception e) {
        	throw new SimQueryException(null);
        }
        
        // No MultiSimTelephonyManager for this slot
        throw new SimQueryException(null);
    }
    
    /**
     * Marks one failed strategy; the message is the failed method name, or null for the per-slot
     * manager path.
     */
    private static class SimQueryException extends Exception {
        SimQueryException(String methodFailed) {
            super(methodFailed);
        }
    }
    
}
