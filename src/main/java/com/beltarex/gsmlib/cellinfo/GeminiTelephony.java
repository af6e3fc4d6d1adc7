/*
 * Serves per-slot telephony queries on pre-Lollipop dual-SIM devices whose TelephonyManager has
 * the hidden Gemini methods, calling each one by reflection with the slot given at construction.
 * The static initializer resolves the six methods once per class load. isSupported, which
 * TelephonyFactory checks before constructing an instance, is true only when all six were found.
 * Reflective failures are rethrown as IllegalStateException; cell-info queries always return null,
 * and roaming uses the slot-independent public call.
 */
package com.beltarex.gsmlib.cellinfo;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * An implementation of TelephonyWrapper for dual-SIM devices that expose the hidden "Gemini" methods of {@link TelephonyManager}.
 */
class GeminiTelephony extends TelephonyWrapper {
	
	/**
	 * All six are either set together or cleared together by the static initializer.
	 */
	private static Method defaultSimMethod = null;
	private static Method networkOperatorGeminiMethod = null;
	private static Method networkOperatorNameGeminiMethod = null;
	private static Method networkTypeGeminiMethod = null;
	private static Method neighboringCellInfoGeminiMethod = null;
	private static Method listenGeminiMethod = null;
	
	static {
		// The lookups run in order, and the first missing method aborts the rest. The catch then
		// clears every field, including ones already found, so isSupported gets an all-or-nothing
		// answer.
		try {
			defaultSimMethod = TelephonyManager.class.getDeclaredMethod("getDefaultSim");
			networkOperatorGeminiMethod = TelephonyManager.class.getDeclaredMethod("getNetworkOperatorGemini", int.class);
			networkOperatorNameGeminiMethod = TelephonyManager.class.getDeclaredMethod("getNetworkOperatorNameGemini", int.class);
			networkTypeGeminiMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeGemini", int.class);
			neighboringCellInfoGeminiMethod = TelephonyManager.class.getDeclaredMethod("getNeighboringCellInfoGemini", int.class);
			listenGeminiMethod = TelephonyManager.class.getDeclaredMethod("listenGemini", PhoneStateListener.class, int.class, int.class);
		} catch (NoSuchMethodException e) {
			defaultSimMethod = null;
			networkOperatorGeminiMethod = null;
			networkOperatorNameGeminiMethod = null;
			networkTypeGeminiMethod = null;
			neighboringCellInfoGeminiMethod = null;
			listenGeminiMethod = null;
		}
	}
	
	/**
	 * Passed as the last argument to each Gemini call.
	 */
	private final int simSlot;
	
	GeminiTelephony(int simSlot) {
		this.simSlot = simSlot;
	}
	
	static boolean isSupported() {
		return (defaultSimMethod != null) &&
				(networkOperatorGeminiMethod != null) &&
				(networkOperatorNameGeminiMethod != null) &&
				(networkTypeGeminiMethod != null) &&
                (neighboringCellInfoGeminiMethod != null) &&
				(listenGeminiMethod != null);
	}
	
	@Override
	public void listen(PhoneStateListener listener, int flags) {
		try {
			// With assertions disabled, a null method makes invoke throw NullPointerException,
			// which is caught and wrapped like any other failure.
			assert listenGeminiMethod != null;
			listenGeminiMethod.invoke(telephonyManager, listener, flags, simSlot);
		} catch (Exception e) {
			// Only the message is kept; the caught exception is not attached as the cause.
			throw new IllegalStateException(e.getMessage());
		}
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public List<CellInfo> getAllCellInfo() {
		// No per-slot cell-info method is resolved, so this always returns null.
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<NeighboringCellInfo> getNeighboringCellInfo() {
		try {
			assert neighboringCellInfoGeminiMethod != null;
			Object result = neighboringCellInfoGeminiMethod.invoke(telephonyManager, simSlot);

            // A null or non-List result yields null, and the unchecked cast does not check the
            // element types.
            if (result instanceof List<?>) {
                return (List<NeighboringCellInfo>)result;
            }

            return null;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	@Override
	public int getNetworkType() {
		try {
			assert networkTypeGeminiMethod != null;
			// A null return from the hidden method fails the int unboxing inside the try and is
			// rethrown as IllegalStateException.
			return (Integer)networkTypeGeminiMethod.invoke(telephonyManager, simSlot);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	@Override
	public String getOperatorNumeric() {
		try {
			assert networkOperatorGeminiMethod != null;
			return (String)networkOperatorGeminiMethod.invoke(telephonyManager, simSlot);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	@Override
	public String getOperatorName() {
		try {
			assert networkOperatorNameGeminiMethod != null;
			return (String)networkOperatorNameGeminiMethod.invoke(telephonyManager, simSlot);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

    @Override
    public boolean isNetworkRoaming() {
        // Not slot-specific: this uses the public call on the inherited telephonyManager.
        return telephonyManager.isNetworkRoaming();
    }

}
