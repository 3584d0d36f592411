/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), not the real library: the map
 * renderer lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
