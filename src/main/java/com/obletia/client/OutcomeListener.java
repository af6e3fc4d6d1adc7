/*
 * LocationServiceClient calls these for outcome messages; failureCause is null for unknown codes.
 */
package com.obletia.client;

public interface OutcomeListener {
        void onOutcomeSuccess();
        void onOutcomeFailure(QualityCodes.QualityOutcome failureCause);
}
