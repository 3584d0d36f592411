/*
 * Stand-in for Google Maps' LatLng (play-services-maps), not the real library: the map renderer
 * lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
