package com.obletia.tracer;

import com.obletia.client.QualityCodes;
import com.obletia.location.LocationFix;

/**
 * Tracer forwards call starts and the release causes of ended calls to this listener.
 */
public interface TracerListener {
    void onRecord(LocationFix locationFix);
    void onRelease(QualityCodes.QualityOutcome releaseCause);
    void onCallStarted();
}
