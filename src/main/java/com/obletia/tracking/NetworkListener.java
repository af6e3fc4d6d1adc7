package com.obletia.tracking;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.obletia.location.LocationTypes.AccuracyPriority;

/**
 * An abstract class that listens for network location updates.
 * It registers/unregisters with the Android LocationManager to receive location updates from the network provider.
 * It also reports provider state and availability changes.
 */
public abstract class NetworkListener implements LocationListener {
    private final LocationManager locationManager;
    /**
     * Unlike in GpsListener, attached is private here; outside code sees it only through
     * isUsable() and toString().
     */
    private boolean attached = false;
    public boolean available = false;
    private AccuracyPriority mode;

    public NetworkListener(LocationManager manager) {
        this.locationManager = manager;
    }

    /**
     * Attaches to the Android LocationManager to receive network updates from the network provider.
     * @param newMode The accuracy priority to use when attaching to the LocationManager.
     */
    public final void start(AccuracyPriority newMode) {
        try {
            if (this.isProviderPresent()) {
                // Re-attaching with the same mode is a no-op. A different mode detaches first so
                // the new request parameters apply.
                if (this.attached && this.mode != newMode) {
                    this.stop();
                }

                if (!this.attached) {
                    this.mode = newMode;
                    this.attached = true;
                    long minTime = 0L;
                    int minDistance = 0;
                    // Network intervals are coarser than GPS: from 20000 ms and 100 m for
                    // LOW_POWER down to 1000 ms and 25 m for HIGH_ACCURACY.
                    switch (this.mode) {
                        case LOW_POWER:
                            minTime = 20000L;
                            minDistance = 100;
                            break;
                        case BALANCED:
                            minTime = 5000L;
                            minDistance = 50;
                            break;
                        case HIGH_ACCURACY:
                            minTime = 1000L;
                            minDistance = 25;
                    }

                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
                }
            }
        } catch (SecurityException ex) {
            // Permission failures end up here as SecurityException and are not rethrown.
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
                // Cleared directly, so onAvailabilityChanged is not called when detaching.
                this.available = false;
            }
        } catch (SecurityException ex) {
            // ignored
        }

    }

    private boolean isProviderPresent() {
        // Presence means the provider exists on the device, whether or not it is enabled.
        return this.locationManager.getAllProviders().indexOf(LocationManager.NETWORK_PROVIDER) >= 0;
    }

    /**
     * Checks if the network provider is enabled.
     * @return True if the network provider is enabled, false otherwise.
     */
    public final boolean isProviderEnabled() {
        return this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Checks if the network provider is usable.
     * @return True if the provider is enabled, attached and available, false otherwise.
     */
    public final boolean isUsable() {
        // available starts false and becomes true only after a fix or a status callback. A freshly
        // attached listener is therefore not usable until the provider reports.
        return this.isProviderEnabled() && this.attached && this.available;
    }

    /**
     * When receiving a new location update, set the available flag to true and notify the onLocation() method.
     * @param location The new location update.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.setAvailable(true);
        this.onLocation(location);
    }

    protected abstract void onLocation(Location location);

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status 0 is LocationProvider.OUT_OF_SERVICE. Any other status counts as available.
        boolean nowAvailable = status != LocationProvider.OUT_OF_SERVICE;
        this.setAvailable(nowAvailable);
    }

    /**
     * Notify the onProviderState() method when the provider is enabled.
     * @param provider The provider that was enabled.
     */
    @Override
    public void onProviderEnabled(String provider) {
        this.onProviderState(true);
    }

    protected abstract void onProviderState(boolean enabled);

    /**
     * Notify the onProviderState() method when the provider is disabled.
     * @param provider The provider that was disabled.
     */
    @Override
    public void onProviderDisabled(String provider) {
        this.onProviderState(false);
    }

    /**
     * Set the available flag and notify the onAvailabilityChanged() method when the provider availability changes.
     * @param newAvailable The new availability of the provider.
     */
    private void setAvailable(boolean newAvailable) {
        if (this.available != newAvailable) {
            this.available = newAvailable;
            this.onAvailabilityChanged(this.available);
        }

    }

    @Override
    public String toString() {
        StringBuilder builder = (new java.lang.StringBuilder()).append(this.getClass().getSimpleName()).append("[power=").append(this.isProviderEnabled()).append(", attached=").append(this.attached).append(", available=");
        return builder.append(this.available).append("]").toString();
    }

    protected abstract void onAvailabilityChanged(boolean isAvailable);
}
