/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps), not the real library: the map renderer
 * lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
