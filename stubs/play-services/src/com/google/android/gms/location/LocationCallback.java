/*
 * Stand-in for fused location's LocationCallback (play-services-location), not the real library: fused location
 * lives in Google Play services, which no JVM has. Only what this app calls; fixes come from
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
