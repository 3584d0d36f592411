/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps), not the real library: the map renderer
 * lives in Google Play services, which no JVM has. Only what this app calls, plus getBitmap for the stand-in map to draw it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
