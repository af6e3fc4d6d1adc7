/*
 * Single-method callback that is handed the new MonitoringServiceState on each change.
 */
package com.beltarex.gsmlib.service;

/**
 * Receives the monitoring service's state changes.
 */
public interface ServiceStateListener {
    void onServiceStateChanged(MonitoringServiceState state);
}
