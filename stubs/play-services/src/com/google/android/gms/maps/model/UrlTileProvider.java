/*
 * Stand-in for Google Maps' UrlTileProvider (play-services-maps), not the real library: the map renderer
 * lives in Google Play services, which no JVM has. Only what this app calls.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Names the image for each tile by URL. The stand-in map keeps tile overlays but fetches no tiles.
 */
public abstract class UrlTileProvider {
    /** width and height: the tile images' size in pixels (not kept, as no tile is fetched). */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
