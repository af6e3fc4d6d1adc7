/*
 * Holds one position fix. It can be filled from an android Location, copied from another fix, set
 * field by field, or written to and read back from JSON or a Parcel. The valid flag controls the
 * getters: an invalid fix reports NaN for coordinates, accuracy, speed, bearing and altitude, and
 * false for isMock. Speed and bearing also read 0 unless the source is GPS and the speed is above
 * 0.1. reset returns every field to its invalid default. ageMillis and isExpired compare the
 * stored time with Clock.currentMillis, so times passed to setTime are only meaningful on that
 * clock's scale.
 */
package com.obletia.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.obletia.location.LocationTypes.FixSource;
import com.obletia.util.Clock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstracted location fix which can be read from a {@link android.location.Location}
 */
public class LocationFix implements Parcelable {
    /**
     * False after reset or the no-argument constructor. It becomes true through setFix,
     * setFromLocation, or a copy, JSON read or parcel read that carried true.
     */
    private boolean valid;
    private FixSource source;
    private long time;
    private double latitude;
    private double longitude;
    private double accuracy;
    private double speed;
    private double bearing;
    private double altitude;
    private boolean mock;

    public LocationFix() {
        reset();
    }

    /**
     * Throws NullPointerException for a null location, or for one with a null provider, because
     * setFromLocation calls equals on getProvider.
     */
    public LocationFix(Location location) {
        this.setFromLocation(location);
    }

    public FixSource getSource() {
        return this.source;
    }

    public double getLatitude() {
        return (isValid() ? latitude : Double.NaN);
    }

    public double getLongitude() {
        return (isValid() ? longitude : Double.NaN);
    }

    public double getAccuracy() {
        return (isValid() ? accuracy : Double.NaN);
    }

    public double getSpeed() {
        if (!isValid()) return Double.NaN;
        if (source != FixSource.GPS) return 0d;
        return (hasSpeed() ? speed : 0d);
    }

    public double getSpeedKmh() {
        if (!isValid()) return Double.NaN;
        // Multiplies by 3600/1000 = 3.6, so a speed of 10 gives 36. getSpeed has already turned
        // non-GPS and slow fixes into 0.
        return getSpeed() * (60 * 60) / 1000d;
    }

    public double getBearing() {
        if (!isValid()) return Double.NaN;
        if (source != FixSource.GPS) return 0d;
        // Bearing depends on the speed check, not on the bearing itself: a GPS fix moving at 0.1
        // or less reports bearing 0.
        return (hasSpeed() ? bearing : 0d);
    }

    public double getAltitude() {
        return (isValid() ? altitude : Double.NaN);
    }

    public boolean isMock() {
        return (isValid() ? mock : false);
    }


    public boolean isValid() {
        return this.valid;
    }

    public boolean hasSpeed() {
        // With the 0.1 threshold, both the reset default of -1 and a standstill speed of 0 count
        // as no speed.
        return (isValid() ? (speed > 0.1d) : false);
    }

    /**
     * Accuracy, speed, bearing, altitude and mock keep their previous values, so a reused fix
     * keeps older readings unless those are set or reset first.
     */
    public void setFix(FixSource source, double latitude, double longitude) {
        this.valid = true;
        this.source = source;
        this.latitude = latitude;
        this.longitude = longitude;
        this.setTimeNow();
    }

    public void setTime(long timeStampMillis) {
        this.time = timeStampMillis;
    }

    public void setTimeNow() {
        this.setTime(Clock.currentMillis());
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setMock(boolean mock) {
        this.mock = mock;
    }

    /**
     * Copies every field, including time, so the copy ages from the original's timestamp. A null
     * argument leaves this fix untouched.
     */
    public void copyFrom(LocationFix fix) {
        if (fix != null) {
            this.valid = fix.valid;
            this.source = fix.source;
            this.time = fix.time;
            this.latitude = fix.latitude;
            this.longitude = fix.longitude;
            this.accuracy = fix.accuracy;
            this.speed = fix.speed;
            this.bearing = fix.bearing;
            this.altitude = fix.altitude;
            this.mock = fix.mock;
        }
    }

    public void setFromLocation(Location location) {
        // The fix is stamped with the current Clock time, not with the Location's own time.
        this.setTimeNow();
        this.valid = true;
        // Providers other than GPS and network leave source null. getSpeed and getBearing treat
        // null as non-GPS, and toCode writes it as -1.
        this.source = null;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            source = LocationTypes.FixSource.GPS;
        }
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            source = LocationTypes.FixSource.NETWORK;
        }

        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.bearing = location.getBearing();
        this.altitude = location.getAltitude();
        this.mock = isFromMockProvider(location);
    }

    public void reset() {
        this.valid = false;
        this.time = 0L;
        this.source = null;
        this.latitude = 0d;
        this.longitude = 0d;
        this.accuracy = -1d;
        this.speed = -1d;
        // Bearing resets to 0, while accuracy, speed and altitude reset to -1.
        this.bearing = 0f;
        this.altitude = -1d;
        this.mock = false;
    }

    public long ageMillis() {
        // Example: now 10000 and time 4000 give 6000. A time of 12000, or an invalid fix, keeps
        // Long.MAX_VALUE.
        long age = Long.MAX_VALUE;
        long now = Clock.currentMillis();
        if (isValid()) {
            long delta = (now - time);
            if (delta >= 0L) {
                age = delta;
            }
        }
        return age;
    }

    /**
     * True when the fix is older than MAX_AGE_MS (three minutes), invalid or from the future.
     */
    public boolean isExpired() {
        // The limit is 180000 ms: a fix aged exactly 180000 is not expired, while one aged 180001
        // is.
        return ageMillis() > MAX_AGE_MS;
    }

    private static final long MAX_AGE_MS = 180000L;

    public double distanceTo(LocationFix target) {
        // Only the target's valid flag is checked. This fix's stored coordinates are used whatever
        // its own flag says, and they are 0 after reset. The result is Location.distanceTo in
        // metres, widened from float, or NaN for a null or invalid target.
        if ((target != null) && target.isValid()) {
            Location start = new Location("");
            start.setLatitude(this.latitude);
            start.setLongitude(this.longitude);
            Location end = new Location("");
            end.setLatitude(target.latitude);
            end.setLongitude(target.longitude);

            return start.distanceTo(end);
        }
        return Double.NaN;
    }


    /**
     * Sets the object from JSON object
     *
     * @param json json object
     */
    public void fromJson(JSONObject json) {
        // A null object leaves the fix unchanged.
        if (null != json) {
            // Resetting first makes each reset value the default for a missing key. An object
            // whose valid key is false or missing yields a fully reset fix.
            reset();
            valid = json.optBoolean("valid", false);
            if (valid) {
                // A missing or unknown source code falls back to -1, which fromCode turns into
                // null.
                source = LocationTypes.FixSource.fromCode(json.optInt("source", -1));
                time = json.optLong("time", 0L);
                latitude = json.optDouble("lat", latitude);
                longitude = json.optDouble("lon", longitude);
                accuracy = json.optDouble("acc", accuracy);
                speed = json.optDouble("speed", speed);
                bearing = json.optDouble("az", bearing);
                altitude = json.optDouble("alt", altitude);
                mock = json.optBoolean("mock", mock);
            }
        }
    }

    /**
     * Returns JSON object that describes this fix
     *
     * @return JSON object
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("valid", valid);

        // An invalid fix writes only the valid key, which fromJson reads back as a reset fix.
        if (valid) {
            json.put("source", LocationTypes.FixSource.toCode(source));
            json.put("time", time);
            json.put("lat", latitude);
            json.put("lon", longitude);
            json.put("acc", accuracy);
            json.put("speed", speed);
            json.put("az", bearing);
            json.put("alt", altitude);
            json.put("mock", mock);
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match CREATOR exactly. Booleans are written as the ints 1 or
        // 0, and a null source is written as -1.
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(LocationTypes.FixSource.toCode(source));
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(accuracy);
        dest.writeDouble(speed);
        dest.writeDouble(bearing);
        dest.writeDouble(altitude);
        dest.writeInt(mock ? 1 : 0);
    }

    public static final Creator<LocationFix> CREATOR = new Creator<LocationFix>() {
        @Override
        public LocationFix createFromParcel(Parcel source) {
            LocationFix fix = new LocationFix();
            fix.valid = (source.readInt() != 0);
            // The -1 written for a null source reads back as null.
            fix.source = FixSource.fromCode(source.readInt());
            fix.time = source.readLong();
            fix.latitude = source.readDouble();
            fix.longitude = source.readDouble();
            fix.accuracy = source.readDouble();
            fix.speed = source.readDouble();
            fix.bearing = source.readDouble();
            fix.altitude = source.readDouble();
            fix.mock = (source.readInt() != 0);
            return fix;
        }

        @Override
        public LocationFix[] newArray(int size) {
            return new LocationFix[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[valid=" + valid
                + ", source=" + source
                + ", ts=" + time
                + ", lat=" + latitude
                + ", lon=" + longitude
                + ", acc=" + accuracy
                + ", speed=" + speed
                + ", az=" + bearing
                + ", alt=" + altitude
                + ", mock=" + mock
                + "]";
    }

    public static boolean isFromMockProvider(Location location) {
        // On releases before JELLY_BEAN_MR2 the check is skipped and false is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? location.isFromMockProvider() : false);
    }

}
