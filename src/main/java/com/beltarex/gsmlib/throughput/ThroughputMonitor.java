package com.beltarex.gsmlib.throughput;

import android.os.Handler;

import com.beltarex.gsmlib.util.NullLogger;
import com.beltarex.gsmlib.util.TrafficStatsReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples the total traffic counters once a second on the looper of the thread that created this
 * object, and reports rates in bits per second.
 */
public class ThroughputMonitor {
  private static final String TAG = ThroughputMonitor.class.getSimpleName();
  /**
   * A copy-on-write list lets a listener add or remove itself while notification is running,
   * without a ConcurrentModificationException.
   */
  private final List<SampleListener> listeners = new CopyOnWriteArrayList<>();
  private long lastRxBytes = -1;
  private long lastTxBytes = -1;
  private long lastSampleTime = 0;
  private final Handler handler = new Handler();
  private Runnable sampleTask = new Runnable() {
    @Override
    public void run() {
      // post next execution in ONE second
      handler.postDelayed(sampleTask, 1000);
      sample();
    }
  };

  /**
   * Each call posts another self-rescheduling chain, so call it only once between calls to stop().
   */
  public void start() {
    NullLogger.logEvent(TAG, "Starting...");

    // start sampling task
    handler.post(sampleTask);
  }

  /**
   * Rates are in bits per second. For example, 125000 bytes over 1000 ms gives 125000 * 1000 * 8 /
   * 1000 = 1,000,000. Rates stay -1 and the history is kept when a counter is unavailable or no
   * time has passed; the first sample only starts the history.
   */
  private void sample() {
    long currentRxBytes = TrafficStatsReader.getRxBytes();
    long currentTxBytes = TrafficStatsReader.getTxBytes();
    long currentTime = System.currentTimeMillis();

    // initialize rates to no data
    long rxRate = -1, txRate = -1;

    // check if data is available
    if (currentRxBytes != -1 && currentTxBytes != -1 && currentTime != lastSampleTime) {
      // calculate rates
      if (lastSampleTime != 0) {
        rxRate = (currentRxBytes - lastRxBytes) * 1000 * 8 / (currentTime - lastSampleTime);
        txRate = (currentTxBytes - lastTxBytes) * 1000 * 8 / (currentTime - lastSampleTime);
      }

      // update history
      lastSampleTime = currentTime;
      lastRxBytes = currentRxBytes;
      lastTxBytes = currentTxBytes;
    }

    // Listeners are called on every tick, including ticks where the rates are -1.
    notifyListeners(currentTime, txRate, rxRate);
  }

  /**
   * Add a listener to receive an update when throughput sample is taken
   */
  public void addListener(SampleListener listener) {
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  /**
   * Remove a sample listener so that it is not updated when a new throughput sample is available.
   */
  public void removeListener(SampleListener listener) {
    if (listeners.contains(listener))
      listeners.remove(listener);
  }

  public void notifyListeners(long timestamp, long txRate, long rxRate) {
    for (SampleListener listener : listeners) {
      listener.onSample(timestamp, txRate, rxRate);
    }
  }

  /**
   * Removes every pending post on this handler, so sampling stops until start() is called again.
   */
  public void stop() {
    NullLogger.logEvent(TAG, "Stopping...");

    // remove pending callbacks
    handler.removeCallbacksAndMessages(null);
  }

  public interface SampleListener {
    void onSample(long timestamp, long txRate, long rxRate);
  }

}
