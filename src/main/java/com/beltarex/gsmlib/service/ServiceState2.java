package com.beltarex.gsmlib.service;

/**
 * Whether the monitoring service runs.
 */
public enum ServiceState2 {
    ServiceOff,
    ServiceOn
}
