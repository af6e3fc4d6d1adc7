/*
 * The two values MonitoringService sets, ServiceOn in onCreate and ServiceOff in onDestroy.
 */
package com.beltarex.gsmlib.service;

/**
 * Whether the monitoring service runs.
 */
public enum MonitoringServiceState {
    ServiceOff,
    ServiceOn
}
