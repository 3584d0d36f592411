/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps), not the real library: the map
 * renderer lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera position to move to: a target and a zoom level.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
