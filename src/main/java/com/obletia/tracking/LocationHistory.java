package com.obletia.tracking;

import android.location.Location;

import com.obletia.location.LocationFix;
import com.obletia.location.LocationTypes.FixSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LocationHistory class maintains a history of location fixes and provides a rolling average position.
 * It tracks the time to review (TTR) for the history, which indicates how long until the next review of the data is needed.
 */
public final class LocationHistory {
    private final FixSource source;
    /**
     * Holds up to 20 fixes, newest at index 0. size counts the leading entries in use.
     */
    private final LocationFix[] list;
    public int maxAgeMs = 0;
    public final LocationFix average = new LocationFix();
    private boolean active = false;
    private int size;
    private boolean changed = false;

    public LocationHistory(FixSource source) {
        this.source = source;
        this.size = 0;
        this.list = new LocationFix[20];
    }

    /**
     * Switches the history between active sampling and holding the last average.
     * When it becomes inactive, the valid average is touched before the history is reviewed.
     *
     * @param isActive True if the history is in use.
     */
    public final void setActive(boolean isActive) {
        // Setting the same state again does nothing. Only going inactive with a valid average
        // leads to a recompute.
        if (this.active != isActive) {
            this.active = isActive;
            if (!this.active) {
                if (this.average.isValid()) {
                    this.average.setTimeNow();
                }
            }

            this.refreshIfOpen();
        }

    }

    public final boolean isValid() {
        return this.average != null && this.average.isValid();
    }

    /**
     * Returns the changed flag and clears it.
     *
     * @return True if the history changed since the last call.
     */
    public final boolean consumeChanged() {
        boolean oldChanged = this.changed;
        this.changed = false;
        return oldChanged;
    }

    public final boolean isOpen() {
        return this.average.isValid() && !this.active;
    }

    public final long getTimeToReview() {
        long timeToReview;
        if (this.isOpen()) {
            long age = Math.max(0L, this.average.ageMillis());
            // For example, maxAgeMs 30000 and an average 25000 ms old gives 5000. An expired
            // average still reports 1000.
            timeToReview = Math.max(1000L, this.maxAgeMs - age);
        } else {
            timeToReview = Long.MAX_VALUE;
        }

        return timeToReview;
    }

    /**
     * Recomputes the history if it holds a valid average and is not active.
     */
    public final void refreshIfOpen() {
        if (this.isOpen()) {
            this.recompute();
        }
    }

    public final void clear() {
        this.average.reset();
        this.removeOldest(this.list.length);
        this.changed = true;
    }

    /**
     * Adds the specified location to the front of the history if it is valid, then recomputes the history.
     */
    public final void add(Location location) {
        LocationFix loc = new LocationFix(location);
        if (loc.isValid()) {
            // Shifts each entry one slot toward the end. When the array is full, the last entry is
            // overwritten, dropping the oldest fix. The guard keeps i + 1 inside the array.
            for(int i = this.size - 1; i >= 0; --i) {
                if (i != this.list.length - 1) {
                    this.list[i + 1] = this.list[i];
                }
            }

            this.list[0] = loc;
            if (this.size < this.list.length) {
                ++this.size;
            }
        }

        // Runs even when the location was invalid, so every add also re-applies ageing and
        // pruning.
        this.recompute();
    }

    /**
     * Entries are reset in place before being dropped. Afterwards, trailing invalid entries are
     * trimmed too, so size never ends on an invalid fix.
     */
    private void removeOldest(int numItems) {
        for(int i = 0; i < numItems && this.size > 0; ++i) {
            this.list[this.size - 1].reset();
            --this.size;
        }

        while(this.size > 0 && !this.list[this.size - 1].isValid()) {
            --this.size;
        }

    }

    /**
     * While active, removes items older than maxAgeMs and oldest items that disagree with the newest fix,
     * recomputing the average after each removal.
     * While inactive, clears the average once it is older than maxAgeMs, otherwise zeroes its bearing.
     */
    private void recompute() {
        int i;
        if (this.active) {
            // Walks from the oldest entry, and removeOldest always takes the last one. The loop
            // stops at the first fix young enough.
            for(i = this.size - 1; i >= 0 && this.list[i].ageMillis() > this.maxAgeMs; --i) {
                this.removeOldest(1);
            }

            this.averageSamples();
            // Captured once. Removals only take from the end, so index 0 stays the newest fix.
            LocationFix last = this.list[0];

            while(true) {
                // Stops at one sample, so pruning can never remove the newest fix.
                if (this.size <= 1 || !this.average.isValid()) {
                    break;
                }

                if (!last.isValid()) {
                    break;
                }

                // A positive error means the two accuracy circles do not overlap. For example, 50
                // m apart with accuracies 10 and 15 gives 25, so the oldest fix is dropped and the
                // average rebuilt.
                double error = this.average.distanceTo(last) - this.average.getAccuracy() - last.getAccuracy();
                if (error > 0.0D) {
                    this.removeOldest(1);
                    this.averageSamples();
                } else {
                    double distMeters = this.average.distanceTo(last);
                    // Even with overlapping circles, the newest fix must lie within half the
                    // larger accuracy. For example, accuracies 20 and 8 give 10, so being 12 m
                    // apart drops another oldest fix.
                    double threshold = 0.5D * Math.max(this.average.getAccuracy(), last.getAccuracy());
                    if (!(distMeters > threshold)) {
                        break;
                    }

                    this.removeOldest(1);
                    this.averageSamples();
                }
            }

        } else {
            if (this.average.isValid()) {
                if (this.average.ageMillis() > this.maxAgeMs) {
                    this.clear();
                } else {
                    // An average held while inactive keeps no speed; its bearing stays as it was.
                    this.average.setSpeed(0.0D);
                    this.average.setBearing(this.average.getBearing());
                    this.changed = true;
                }
            }

        }
    }

    /**
     * Computes the accuracy-weighted average of all valid items in the history
     * and stores it in the average fix.
     */
    private void averageSamples() {
        if (this.size != 0) {
            double sumLatitude = 0.0D;
            double sumLongitude = 0.0D;
            double sumAccuracyM = 0.0D;
            double sumAltitudeM = 0.0D;
            double sumWeight = 0.0D;
            boolean isSimulated = false;

            for(int i = 0; i < this.size; ++i) {
                if (this.list[i].isValid()) {
                    // Weight is 1/accuracy, with accuracy floored at 1 m. Accuracies 5 and 20 give
                    // 0.2 and 0.05, so the first fix counts four times as much. Accuracy and
                    // altitude are averaged with the same weights.
                    double weight = 1.0D / Math.max(this.list[i].getAccuracy(), 1.0D);
                    sumLatitude += this.list[i].getLatitude() * weight;
                    sumLongitude += this.list[i].getLongitude() * weight;
                    sumAccuracyM += this.list[i].getAccuracy() * weight;
                    sumAltitudeM += this.list[i].getAltitude() * weight;
                    // A single simulated sample marks the whole average simulated.
                    isSimulated = isSimulated || this.list[i].isMock();
                    sumWeight += weight;
                }
            }

            if (sumWeight != 0.0D) {
                // Speed and bearing are taken from the newest fix, not averaged.
                double speedMs = this.list[0].getSpeed();
                double bearingDeg = this.list[0].getBearing();
                this.average.setFix(this.source, sumLatitude / sumWeight, sumLongitude / sumWeight);
                this.average.setAccuracy(sumAccuracyM / sumWeight);
                this.average.setSpeed(speedMs);
                this.average.setBearing(bearingDeg);
                this.average.setAltitude(sumAltitudeM / sumWeight);
                this.average.setMock(isSimulated);
            }

            // Set even when no entry was valid and the average was left untouched.
            this.changed = true;
        }
    }

    @Override
    public final String toString() {
        return this.getClass().getSimpleName() + "[valid=" + this.isValid() +
                ", active=" + this.active +
                ", changed=" + this.changed +
                ", samples=" + this.size +
                ", time_to_review=" + this.getTimeToReview() + "]";
    }

    public final void fromJson(JSONObject json) {
        if (json != null) {
            this.clear();
            this.changed = true;
            this.active = false;
            this.average.fromJson(json.optJSONObject("ave"));
            // The restored history is inactive, and its only sample is a copy of the average.
            this.list[0] = new LocationFix();
            this.list[0].copyFrom(this.average);
            this.size = !this.average.isValid() ? 0 : 1;
        }

    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject averageJson = this.average.toJson();
        json.put("ave", averageJson);
        return json;
    }
}
