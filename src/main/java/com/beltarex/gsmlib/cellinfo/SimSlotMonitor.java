/*
 * Creates one CellInfoMonitor per SIM slot, or a single default monitor, and fans their updates
 * out to registered SlotListeners. start chooses the monitors from SimManager's slot state and
 * starts them. Each monitor calls onUpdate back here, which hands all three monitor references to
 * every listener. stop halts and clears them, so listeners notified afterwards receive nulls.
 */
package com.beltarex.gsmlib.cellinfo;

import android.Manifest;
import android.content.pm.PackageManager;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.SimManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class listens for cellular network events from either
 * a single SIM card or two SIM cards, with one CellInfoMonitor
 * per SIM slot, or a default one when no slot is ready.
 */
public class SimSlotMonitor implements CellInfoMonitor.UpdateListener {
  static final String tag = SimSlotMonitor.class.getSimpleName();
  /**
   * Copy-on-write, so a listener may add or remove listeners while onUpdate is iterating.
   */
  private final List<SlotListener> listeners = new CopyOnWriteArrayList<>();
  private CellInfoMonitor slot0Monitor;
  private CellInfoMonitor slot1Monitor;
  private CellInfoMonitor defaultMonitor;

  public void start() {
    SimManager simManager = SimManager.getInstance();

    // With no slot ready a default monitor is used with id -1. A single SIM gets only slot 0, and
    // a dual SIM gets slots 0 and 1.
    if (!simManager.isSlotReady(0) && !simManager.isSlotReady(1)) {
      defaultMonitor = new CellInfoMonitor(-1, this);
    } else if (!simManager.hasDualSim()) {
      slot0Monitor = new CellInfoMonitor(0, this);
    } else {
      slot0Monitor = new CellInfoMonitor(0, this);
      slot1Monitor = new CellInfoMonitor(1, this);
    }

    if (defaultMonitor != null) {
      defaultMonitor.start();
    }
    if (slot0Monitor != null) {
      slot0Monitor.start();
    }
    if (slot1Monitor != null) {
      slot1Monitor.start();
    }
  }

  public void stop() {
    if (slot0Monitor != null) {
      slot0Monitor.stop();
    }
    if (slot1Monitor != null) {
      slot1Monitor.stop();
    }
    if (defaultMonitor != null) {
      defaultMonitor.stop();
    }

    // Clearing the fields lets a later start build fresh monitors.
    slot0Monitor = null;
    slot1Monitor = null;
    defaultMonitor = null;
  }

  public void addListener(SlotListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);

      // notify right away only when the phone state permission is granted
      if (android.support.v4.content.ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)
                      == PackageManager.PERMISSION_GRANTED) {
        // Before start or after stop all three arguments are null.
        listener.onSlotsChanged(slot0Monitor, slot1Monitor, defaultMonitor);
      }
    }
  }

  public void removeListener(SlotListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  @Override
  public void onUpdate() {
    // Any of the three monitors may be null, depending on which branch of start ran.
    for (SlotListener listener : listeners) {
      listener.onSlotsChanged(slot0Monitor, slot1Monitor, defaultMonitor);
    }
  }

  /**
   * Return the {@link CellInfoMonitor} that corresponds to the
   * currently active SIM slot.
   */
  public static CellInfoMonitor selectActiveMonitor(CellInfoMonitor slot0Monitor, CellInfoMonitor slot1Monitor,
                                                    CellInfoMonitor defaultMonitor) {
    // Maps -1 to the default monitor and 0 or 1 to the matching slot; any other value throws.
    int activeSlot = SimManager.getInstance().getActiveSlot();
    switch (activeSlot) {
      case -1:
        return defaultMonitor;
      case 0:
        return slot0Monitor;
      case 1:
        return slot1Monitor;
      default:
        throw new IllegalStateException("Error while determining active SIM slot index");
    }
  }

  public interface SlotListener {
    void onSlotsChanged(CellInfoMonitor slot0Monitor, CellInfoMonitor slot1Monitor, CellInfoMonitor defaultMonitor);
  }
}
