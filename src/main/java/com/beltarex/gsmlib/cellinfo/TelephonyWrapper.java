/*
 * Declares the telephony operations that CellInfoMonitor needs, so a plain or dual-SIM
 * implementation can be swapped in behind one interface. Each subclass shares one TelephonyManager
 * fetched from the application context.
 */
package com.beltarex.gsmlib.cellinfo;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.beltarex.gsmlib.app.MonitoringApplication;

import java.util.List;

/**
 * Wrapper for {@link TelephonyManager} allows them to be freely
 * swapped based on different API availability.
 */
abstract class TelephonyWrapper {
  final TelephonyManager telephonyManager;

  TelephonyWrapper() {
    Context context = MonitoringApplication.getInstance().getApplicationContext();
    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /**
   * The flags are PhoneStateListener LISTEN_* bits, and LISTEN_NONE unregisters the listener.
   */
  public abstract void listen(PhoneStateListener phoneStateListener, int flags);

  public abstract List<CellInfo> getAllCellInfo();

  public abstract List<NeighboringCellInfo> getNeighboringCellInfo();

  public abstract int getNetworkType();

  public abstract String getOperatorNumeric();

  public abstract String getOperatorName();

  public abstract boolean isNetworkRoaming();
}
