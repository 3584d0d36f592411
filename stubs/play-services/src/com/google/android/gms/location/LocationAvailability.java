/*
 * Stand-in for fused location's LocationAvailability (play-services-location), not the real library: fused location
 * lives in Google Play services, which no JVM has. Only what this app calls; fixes come from
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + available + "]";
    }
}
