/*
 * Holds a copy of a location fix and drops it once the gate is inactive and the fix has aged to
 * reviewInterval milliseconds. updateFrom fills or clears the fix, setActive and checkReview apply
 * the age check, and getTimeToReview tells the caller how long to wait before calling checkReview
 * again. changed is set on each copy or reset and is never cleared in this class.
 */
package com.obletia.tracking;

import com.obletia.location.LocationFix;

/**
 * The `ReviewGate` class holds a location fix that is dropped once it has become
 * older than the review interval while the gate is not active.
 */
public final class ReviewGate {
    public int reviewInterval = 0;
    public final LocationFix fix = new LocationFix();
    public boolean active = false;
    public boolean changed = false;

    public final void setActive(boolean isActive) {
        if (this.active != isActive) {
            this.active = isActive;
            if (!this.active) {
                if (this.fix.isValid()) {
                    // Leaving the active state restamps the fix to now, so the interval counts
                    // from deactivation rather than from when the fix was taken.
                    this.fix.setTimeNow();
                }
            }

            this.checkReview();
        }

    }

    public final void updateFrom(LocationFix location) {
        // An invalid fix clears the held one instead of keeping the older fix.
        if (location.isValid()) {
            this.fix.copyFrom(location);
            this.changed = true;
        } else {
            this.resetReview();
        }

    }

    public final boolean isValid() {
        return this.fix != null && this.fix.isValid();
    }

    public final boolean isOpen() {
        return this.fix.isValid() && !this.active;
    }

    public final long getTimeToReview() {
        long timeToReview;
        if (this.isOpen()) {
            long age = Math.max(0L, this.fix.ageMillis());
            // For example, reviewInterval 5000 and age 4500 give 500, which is raised to the 1000
            // ms floor.
            timeToReview = Math.max(1000L, this.reviewInterval - age);
        } else {
            timeToReview = Long.MAX_VALUE;
        }

        return timeToReview;
    }

    public final void checkReview() {
        if (this.isOpen()) {
            long timeSinceLastFix = Math.max(0L, this.fix.ageMillis());
            if (timeSinceLastFix >= this.reviewInterval) {
                this.resetReview();
                return;
            }
        }

    }

    public final void resetReview() {
        this.fix.reset();
        this.changed = true;
    }

    @Override
    public final String toString() {
        return this.getClass().getSimpleName() + "[valid=" + this.isValid() +
                ", active=" + this.active +
                ", changed=" + this.changed +
                ", time_to_review=" + this.getTimeToReview() + "]";
    }
}
