/*
 * Measures how long a base fix has been held. beginUse copies a valid fix and sets inUse.
 * accumulate, called by the query, confirm and serialization methods, adds the elapsed clock time
 * to totalTime and also to confirmedTime while confirmStart is set. checkLimits and
 * getTimeToReview compare these counts against the limits, and consumeChanged hands the changed
 * flag to the caller and clears it. A timer restored by fromJson has inUse false and must be
 * started again with beginUse.
 */
package com.obletia.tracking;

import com.obletia.location.LocationFix;
import com.obletia.util.Clock;

import org.json.JSONObject;

/**
 * Tracks how long a base location has been held.
 * Two time accumulators: total (unconditional) and confirmed (only while a confirmation is open).
 * Both count up from zero. When total >= totalLimit or confirmed >= confirmedLimit,
 * checkLimits() sets changed=true.
 */
public final class VisitTimer {
    /**
     * Both limits default to Long.MAX_VALUE, so neither is reached until it is set.
     */
    public long totalLimit = Long.MAX_VALUE;
    public long confirmedLimit = Long.MAX_VALUE;
    public final LocationFix base = new LocationFix();
    /**
     * Marks the clock reading up to which time has already been counted; each accumulate moves it
     * to now.
     */
    public long lastUpdate = Clock.now();
    public long totalTime = 0L;
    public long confirmedTime = 0L;
    public boolean confirmStart = false;
    public boolean changed = false;
    /**
     * Set only by beginUse with a valid fix; reset leaves it unchanged and fromJson clears it.
     */
    public boolean inUse = false;

    public final boolean isConfirmedLimitReached() {
        boolean reached = false;
        if (isBaseValid()) {
            // The count is brought up to now before the comparison, so this query also moves
            // lastUpdate.
            accumulate();
            if (confirmedTime >= confirmedLimit) {
                reached = true;
            }
        }
        return reached;
    }

    /**
     * Returns true when the remaining total time is at least the remaining confirmed time.
     */
    public final boolean isConfirmedLimitNearer() {
        boolean nearer = false;
        if (isBaseValid()) {
            accumulate();
            // For example, totalLimit 60000 with totalTime 10000 leaves 50000, and confirmedLimit
            // 30000 with confirmedTime 5000 leaves 25000, so the result is true.
            if (totalLimit - totalTime >= confirmedLimit - confirmedTime) {
                nearer = true;
            }
        }
        return nearer;
    }

    public final boolean isBaseValid() {
        return (base != null) && base.isValid();
    }

    public final boolean consumeChanged() {
        boolean oldChanged = changed;
        changed = false;
        return oldChanged;
    }

    public final boolean isActivelyInUse() {
        return isBaseValid() && inUse;
    }

    /**
     * Returns ms until the earliest limit is reached, at least 1000.
     * Returns Long.MAX_VALUE if not actively in use.
     */
    public final long getTimeToReview() {
        long timeToReview;
        if (isActivelyInUse()) {
            accumulate();
            long totalRemaining = totalLimit - totalTime;
            long confirmedRemaining = confirmedLimit - confirmedTime;
            // Using the figures above, the remainders 50000 and 25000 give 25000. Once a limit has
            // passed, its remainder is negative and the result is 1000.
            timeToReview = Math.max(1000L, Math.min(totalRemaining, confirmedRemaining));
        } else {
            timeToReview = Long.MAX_VALUE;
        }
        return timeToReview;
    }

    /**
     * Flags a change if either the confirmed limit or the total time limit has been met/exceeded.
     */
    public final void checkLimits() {
        // Only ever sets changed and never clears it; the caller reads the flag through
        // consumeChanged.
        if (isActivelyInUse()) {
            boolean overallResult = false;
            if (!isBaseValid()) {
                overallResult = false;
            } else {
                accumulate();
                boolean totalResult = totalTime >= totalLimit;
                if (totalResult) {
                    overallResult = true;
                } else {
                    boolean confirmResult = confirmedTime >= confirmedLimit;
                    if (confirmResult) {
                        overallResult = true;
                    } else {
                        overallResult = false;
                    }
                }
            }
            if (overallResult) {
                changed = true;
            }
        }
    }

    public final void beginUse(LocationFix fix) {
        // Resetting first means an invalid fix leaves the base invalid and the counts at zero,
        // while inUse keeps its previous value.
        reset();
        if (fix.isValid()) {
            inUse = true;
            base.copyFrom(fix);
            changed = true;
        }
    }

    public final void reset() {
        base.reset();
        lastUpdate = Clock.now();
        totalTime = 0L;
        confirmedTime = 0L;
        confirmStart = false;
        changed = true;
    }

    public final void startConfirm() {
        accumulate();
        if (isBaseValid()) {
            // When no confirmed time exists yet, the total restarts at zero from now, so the first
            // confirmation measures total time from its own start.
            if (confirmedTime == 0L) {
                lastUpdate = Clock.now();
                totalTime = 0L;
            }
            confirmStart = true;
            changed = true;
        }
    }

    public final void stopConfirm() {
        // The time up to now is credited to confirmedTime before confirmStart is cleared.
        accumulate();
        if (isBaseValid()) {
            confirmStart = false;
            changed = true;
        }
    }

    private void accumulate() {
        // Without a valid base nothing is counted and lastUpdate does not move.
        if (isBaseValid()) {
            long now = Clock.now();
            if (confirmStart) {
                // A negative gap, such as after the clock steps back, counts as zero.
                confirmedTime += Math.max(0L, now - lastUpdate);
            }
            totalTime += Math.max(0L, now - lastUpdate);
            lastUpdate = now;
        }
    }

    @Override
    public final String toString() {
        accumulate();
        String className = getClass().getSimpleName();
        boolean valid = isBaseValid();
        boolean active = inUse;
        boolean dirty = changed;
        long total = totalTime;
        long confirmed = confirmedTime;
        boolean confirmOpen = confirmStart;
        long timeToReviewMs = getTimeToReview();
        return className + "[valid=" + valid + ", in_use=" + active + ", changed=" + dirty +
                ", total=" + total + ", confirmed=" + confirmed + ", confirmed_open=" + confirmOpen +
                ", time_to_review=" + timeToReviewMs + "]";
    }

    public final void fromJson(JSONObject json) {
        if (json != null) {
            changed = true;
            inUse = false;
            base.fromJson(json.optJSONObject("base"));
            if (base.isValid()) {
                totalTime = json.optLong("total", 0L);
                confirmedTime = json.optLong("confirmed", 0L);
                confirmStart = json.optBoolean("confirm_start", false);
                // lastUpdate restarts at now, so the time between saving and restoring is not
                // counted; without a valid base the counts are left unchanged.
                lastUpdate = Clock.now();
            }
        }
    }

    public final JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject baseJson = this.base.toJson();
            json.put("base", baseJson);
            if (this.base.isValid()) {
                // The counts are brought up to date first, so the saved values include time up to
                // the save.
                accumulate();
                json.put("total", this.totalTime);
                json.put("confirmed", this.confirmedTime);
                json.put("confirm_start", this.confirmStart);
            }
        } catch (Exception ex) {
            // the json built so far is returned
        }
        // If a put throws, the partly built object is returned.
        return json;
    }
}
