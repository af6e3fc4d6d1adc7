/*
 * Wraps the GPS provider of an Android LocationManager. start registers this object for updates
 * using time and distance thresholds chosen by the accuracy priority, and stop unregisters it.
 * Incoming callbacks go to abstract hooks that a subclass implements: fixes go to onLocation,
 * enable and disable events go to onProviderState, and availability transitions go to
 * onAvailabilityChanged. The attached flag records the registration, so calling start again with
 * the same mode does nothing, while a different mode re-registers.
 */
package com.obletia.tracking;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.obletia.location.LocationTypes.AccuracyPriority;

public abstract class GpsListener implements LocationListener {
    private final LocationManager locationManager;
    /**
     * Set to true before requestLocationUpdates is called, so a SecurityException thrown by that
     * call is caught and puts it back to false.
     */
    public boolean attached = false;
    /**
     * Changed by setAvailable, except that stop sets it to false directly, so no
     * onAvailabilityChanged call is made for that change.
     */
    public boolean available = false;
    /**
     * Holds the priority of the current registration and is null until the first start.
     */
    private AccuracyPriority mode;

    public GpsListener(LocationManager manager) {
        this.locationManager = manager;
    }

    public final void start(AccuracyPriority newMode) {
        try {
            // When the device lists no GPS provider, start does nothing and attached stays false.
            if (this.isProviderPresent()) {
                // A new priority while attached unregisters first so the new thresholds take
                // effect.
                if (this.attached && this.mode != newMode) {
                    this.stop();
                }

                if (!this.attached) {
                    this.mode = newMode;
                    this.attached = true;
                    long minTime = 0L;
                    int minDistance = 0;
                    // newMode must not be null, because a switch on a null enum throws
                    // NullPointerException and only SecurityException is caught; for example,
                    // BALANCED asks for updates at most every 1000 ms and every 10 m.
                    switch (this.mode) {
                        case LOW_POWER:
                            minTime = 2000L;
                            minDistance = 20;
                            break;
                        case BALANCED:
                            minTime = 1000L;
                            minDistance = 10;
                            break;
                        case HIGH_ACCURACY:
                            minTime = 100L;
                            minDistance = 5;
                    }

                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
                }
            }
        } catch (SecurityException ex) {
            // A SecurityException, which is thrown when location permission is not granted, is
            // caught here and not rethrown.
            // The listener stays detached, so a later start tries again.
            this.attached = false;
        }

    }

    public final void stop() {
        try {
            // Does nothing when the listener is not attached or the provider is absent.
            if (this.isProviderPresent() && this.attached) {
                this.attached = false;
                this.locationManager.removeUpdates(this);
                this.available = false;
            }
        } catch (SecurityException ex) {
            // ignored
        }

    }

    private boolean isProviderPresent() {
        // Checks only whether GPS is in the provider list, whether or not the provider is enabled.
        return this.locationManager.getAllProviders().indexOf(LocationManager.GPS_PROVIDER) >= 0;
    }

    public final boolean isProviderEnabled() {
        return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix marks the provider available before passing it on, so after a period of
        // unavailability onAvailabilityChanged(true) runs ahead of onLocation.
        this.setAvailable(true);
        this.onLocation(location);
    }

    protected abstract void onLocation(Location location);

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only OUT_OF_SERVICE counts as unavailable; TEMPORARILY_UNAVAILABLE still counts as
        // available.
        boolean nowAvailable = status != LocationProvider.OUT_OF_SERVICE;
        this.setAvailable(nowAvailable);
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.onProviderState(true);
    }

    protected abstract void onProviderState(boolean enabled);

    @Override
    public void onProviderDisabled(String provider) {
        this.onProviderState(false);
    }

    private void setAvailable(boolean newAvailable) {
        // The hook fires only on a real transition, so reporting the same value again is silent.
        if (this.available != newAvailable) {
            this.available = newAvailable;
            this.onAvailabilityChanged(this.available);
        }

    }

    @Override
    public String toString() {
        // The power field queries isProviderEnabled live on each call.
        StringBuilder builder = (new java.lang.StringBuilder()).append(this.getClass().getSimpleName()).append("[power=").append(this.isProviderEnabled()).append(", attached=").append(this.attached).append(", available=");
        return builder.append(this.available).append("]").toString();
    }

    protected abstract void onAvailabilityChanged(boolean isAvailable);
}
