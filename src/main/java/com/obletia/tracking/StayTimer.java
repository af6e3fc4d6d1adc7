package com.obletia.tracking;

import com.obletia.util.Clock;

import org.json.JSONObject;

/**
 * The `StayTimer` class is used to track the time spent in a location.
 * It provides methods to start, reset and update the time spent, and converts it to JSON.
 */
public final class StayTimer {
    /**
     * Both limits default to Long.MAX_VALUE; this class itself never compares against them.
     */
    public long totalLimit = Long.MAX_VALUE;
    public long confirmedLimit = Long.MAX_VALUE;
    public long lastUpdate = Clock.now();
    public long total = 0L;
    public long confirmed = 0L;
    public boolean confirmedOpen = false;
    public boolean changed = false;
    public boolean inUse = false;

    public final boolean isInUse() {
        return inUse;
    }

    /**
     * Places the timer in use mode and clear any timer information.
     */
    public final void start() {
        // reset() already clears the times and sets changed; inUse is set only after that, so
        // timing starts at this call.
        this.reset();
        this.inUse = true;
        this.changed = true;
    }

    /**
     * Resets the timer information.
     */
    public final void reset() {
        this.lastUpdate = Clock.now();
        this.total = 0L;
        this.confirmed = 0L;
        this.confirmedOpen = false;
        this.changed = true;
    }

    /**
     * Unlike VisitTimer there is no base check, so every call advances total and moves lastUpdate
     * to now. Negative gaps count as zero.
     */
    public final void accumulate() {
        long now = Clock.now();
        if (this.confirmedOpen) {
            this.confirmed += Math.max(0L, now - this.lastUpdate);
        }

        this.total += Math.max(0L, now - this.lastUpdate);
        this.lastUpdate = now;
    }

    @Override
    public final String toString() {
        // Both toString and toJson accumulate, so calling them updates the stored times.
        this.accumulate();
        return this.getClass().getSimpleName() + "[valid=true, in_use=" + this.inUse +
                ", changed=" + this.changed +
                ", total=" + this.total +
                ", confirmed=" + this.confirmed +
                ", confirmed_open=" + this.confirmedOpen + "]";
    }

    public final JSONObject toJson() {
        this.accumulate();
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("total", this.total);
            json.put("confirmed", this.confirmed);
            // Uses the same "confirm_start" key as VisitTimer's JSON.
            json.put("confirm_start", this.confirmedOpen);
        } catch (Exception ex) {
            // the json built so far is returned
        }

        return json;
    }
}
