/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps), not the real library: the map
 * renderer lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
