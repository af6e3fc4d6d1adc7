package com.obletia.tracking;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obletia.location.LocationTypes.AccuracyPriority;

/**
 * An abstract class that listens for passive location updates.
 * It registers/unregisters with the Android LocationManager to receive location updates from the passive provider.
 */
public abstract class PassiveListener implements LocationListener {
    private final LocationManager locationManager;
    private boolean attached = false;
    private AccuracyPriority mode;

    public PassiveListener(LocationManager manager) {
        this.locationManager = manager;
    }

    /**
     * Attaches to the Android LocationManager to receive passive updates from the passive provider.
     * @param newMode The accuracy priority to use when attaching to the LocationManager.
     */
    public final void start(AccuracyPriority newMode) {
        try {
            if (this.isProviderPresent()) {
                // The request below does not depend on mode, so a mode change still detaches and
                // re-registers with identical parameters.
                if (this.attached && this.mode != newMode) {
                    this.stop();
                }

                if (!this.attached) {
                    this.mode = newMode;
                    this.attached = true;
                    // Zero time and distance: the passive provider only relays fixes requested
                    // elsewhere, so this listener receives every one of them.
                    this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0.0F, this);
                }
            }
        } catch (SecurityException ex) {
            // A missing location permission surfaces here as SecurityException and is not
            // rethrown.
            // The listener stays detached, so a later start tries again.
            this.attached = false;
        }

    }

    /**
     * Detaches from the Android LocationManager.
     */
    public final void stop() {
        try {
            if (this.isProviderPresent() && this.attached) {
                this.attached = false;
                this.locationManager.removeUpdates(this);
            }
        } catch (SecurityException ex) {
            // ignored
        }

    }

    private boolean isProviderPresent() {
        return this.locationManager.getAllProviders().indexOf(LocationManager.PASSIVE_PROVIDER) >= 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        // No availability is tracked for the passive provider; fixes are passed straight to the
        // subclass.
        this.onLocation(location);
    }

    protected abstract void onLocation(Location location);

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status changes are received but change no state.
    }

    /**
     * Provider state is not reported: this class has no onProviderState hook.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public String toString() {
        // "power" asks the LocationManager afresh on every call rather than using a stored value.
        StringBuilder builder = (new java.lang.StringBuilder()).append(this.getClass().getSimpleName()).append("[power=").append(this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)).append(", attached=");
        return builder.append(this.attached).append("]").toString();
    }
}
