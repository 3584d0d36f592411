/*
 * Stand-in for Google Maps' Marker (play-services-maps), not the real library: the map renderer
 * lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * A marker on a map. The map that made it does the work of removing it and of showing its info
 * window.
 */
public final class Marker {
    private final Consumer<Marker> onRemove;
    private final Consumer<Marker> onShowInfoWindow;

    public Marker(Consumer<Marker> onRemove, Consumer<Marker> onShowInfoWindow) {
        this.onRemove = onRemove;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public void remove() {
        onRemove.accept(this);
    }

    public void showInfoWindow() {
        onShowInfoWindow.accept(this);
    }
}
