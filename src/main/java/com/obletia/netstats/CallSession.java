/*
 * Tracks one call at a time and classifies how it ended. start() and stop() stamp the times and
 * call the subclass hooks onStarted and onStopped. stop() turns the flags set during the call,
 * plus any open pause, into one QualityOutcome. startPause and endPause time gaps in the call.
 * After a call has ended, markRecentFailure answers whether it ended recently and has not yet been
 * reported.
 */
package com.obletia.netstats;

import com.obletia.client.QualityCodes.QualityOutcome;
import com.obletia.util.Clock;

public abstract class CallSession {
    public long endTime;
    public QualityOutcome result;
    public long startTime;
    public boolean active;
    public boolean downgraded;
    public boolean dropService;
    public boolean endReported;
    public int lastCallState = -1;
    public String cellKey;
    public long pausedSince;
    public boolean lowQuality;
    public boolean qualityAlert;

    protected abstract void onStarted();

    protected abstract void onStopped(QualityOutcome qualityOutcome);

    public CallSession() {
        reset();
    }

    /**
     * reset() is the only method here that clears the quality flags and endReported; start()
     * leaves them as they are, so they carry into the next call until reset() runs.
     */
    public final void reset() {
        this.active = false;
        this.startTime = 0L;
        this.endTime = 0L;
        this.result = QualityOutcome.NORMAL;
        this.cellKey = "";
        this.pausedSince = 0L;
        this.lowQuality = false;
        this.dropService = false;
        this.qualityAlert = false;
        this.downgraded = false;
        this.endReported = false;
    }

    public final void start() {
        this.active = true;
        this.startTime = Clock.uptimeMillis();
        this.endTime = 0L;
        onStarted();
    }

    /**
     * endPause() runs first so that an open pause is closed and can decide the outcome. The checks
     * go in a fixed priority: too short, service drop, long pause, low quality, then downgrade,
     * and the first that applies wins. For example, a call of 60000 with a pause open for 7000
     * gives FAILURE_DROP_QUALITY, even though endPause also sets lowQuality.
     */
    public final void stop() {
        boolean endPause = endPause();
        boolean tooShort = Clock.uptimeMillis() - this.startTime <= 5000;
        this.active = false;
        this.endTime = Clock.uptimeMillis();
        this.result = QualityOutcome.NORMAL;
        if (tooShort) {
            this.result = QualityOutcome.FAILURE_TOO_SHORT;
        }
        if (this.result == QualityOutcome.NORMAL && this.dropService) {
            this.result = QualityOutcome.FAILURE_DROP_SERVICE;
        }
        if (this.result == QualityOutcome.NORMAL && endPause) {
            this.result = QualityOutcome.FAILURE_DROP_QUALITY;
        }
        if (this.result == QualityOutcome.NORMAL && this.lowQuality) {
            this.result = QualityOutcome.FAILURE_BAD_QUALITY;
        }
        if (this.result == QualityOutcome.NORMAL && this.downgraded) {
            this.result = QualityOutcome.FAILURE_DOWNGRADE;
        }
        onStopped(this.result);
    }

    public final void startPause() {
        // Only the first startPause of a gap records a time; repeated calls keep the earliest one
        // until endPause clears it.
        if (this.pausedSince == 0) {
            this.pausedSince = Clock.uptimeMillis();
        }
    }

    public final boolean endPause() {
        boolean longPause = false;
        if (this.pausedSince != 0) {
            long pausedFor = Clock.uptimeMillis() - this.pausedSince;
            this.pausedSince = 0L;
            if (pausedFor >= 5000) {
                longPause = true;
                this.lowQuality = true;
            }
        }
        return longPause;
    }

    /**
     * Returns false while a call is active or once a report has been marked. Otherwise it stores
     * reported and returns whether endTime lies less than 30000 before now. Passing true makes
     * every later call return false until reset().
     */
    public final boolean markRecentFailure(boolean reported) {
        if (this.active || this.endReported) {
            return false;
        }
        this.endReported = reported;
        return Clock.uptimeMillis() - this.endTime < 30000;
    }
}
