/*
 * Carries one quality reading: when it was taken, its FailureCause and a double value. It can be
 * sent between processes as a Parcelable. A new event takes its timestamp from Clock.now, gets a
 * null cause because no FailureCause has code -1, and has value -1. writeToParcel writes
 * timestamp, cause name and value in that order. CREATOR reads them back in the same order,
 * overwriting the defaults of a freshly built event.
 */
package com.obletia.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.obletia.util.Clock;

public class QualityEvent implements Parcelable {

    private long timestampMillis;
    private QualityCodes.FailureCause cause;
    private double value;

    public QualityEvent() {
        this.timestampMillis = Clock.now();
        this.cause = QualityCodes.FailureCause.fromCode(-1);
        this.value = -1;
    }

    public long getTimestamp() {
        return this.timestampMillis;
    }

    public QualityCodes.FailureCause getCause() {
        return this.cause;
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestampMillis);
        // The cause travels as its enum name (null for no cause) and is read back with valueOf, so
        // both sides need the same constant names.
        dest.writeString(cause != null ? cause.toString() : null);
        dest.writeDouble(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[cause=" + cause
                + ", ts=" + timestampMillis
                + ", value=" + value
                + "]";
    }

    public static final Parcelable.Creator<QualityEvent> CREATOR = new Parcelable.Creator<QualityEvent>() {
        @Override
        public QualityEvent createFromParcel(Parcel parcel) {
            QualityEvent event = new QualityEvent();
            event.timestampMillis = parcel.readLong();
            String cause = parcel.readString();
            // valueOf throws IllegalArgumentException for a name that this side's FailureCause
            // does not define.
            event.cause = cause != null ? QualityCodes.FailureCause.valueOf(cause) : null;
            event.value = parcel.readDouble();
            return event;
        }

        @Override
        public QualityEvent[] newArray(int size) {
            return new QualityEvent[size];
        }
    };
}
