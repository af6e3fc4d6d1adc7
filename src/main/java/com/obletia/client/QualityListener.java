package com.obletia.client;

import com.obletia.location.LocationFix;

/**
 * Called from LocationServiceClient's handler; onQualityGood fires on every provider state
 * message.
 */
public interface QualityListener {
        public void onQualityGood();
        public void onFixReceived(LocationFix location);
}
