/*
 * Mutable pair of a stored report's row ID and its JSON text.
 */
package com.obletia.telemetry;

/**
 * One stored report: its row ID and JSON text.
 */
public final class MeasRecord {
    public long id;
    public String json;

    public MeasRecord() {
    }
}
