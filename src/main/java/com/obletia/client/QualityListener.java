package com.obletia.client;

import com.obletia.location.LocationFix;

/**
 * Called from LocationServiceClient's handler; onQualityGood fires on every provider state
 * message that leaves the client available (any state but OFF).
 */
public interface QualityListener {
        public void onQualityGood();
        public void onFixReceived(LocationFix location);
}
