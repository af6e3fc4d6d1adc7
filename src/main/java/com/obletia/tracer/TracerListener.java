package com.obletia.tracer;

import com.obletia.client.QualityCodes;
import com.obletia.location.LocationFix;

/**
 * Tracer forwards monitor state resets and cell release causes to this listener.
 */
public interface TracerListener {
    void onRecord(LocationFix locationFix);
    void onRelease(QualityCodes.QualityOutcome releaseCause);
    void onReset();
}
