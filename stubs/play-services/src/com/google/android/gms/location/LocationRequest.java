/*
 * Stand-in for fused location's LocationRequest (play-services-location), not the real library: fused location
 * lives in Google Play services, which no JVM has. Only what this app calls; fixes come from
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // Until set: hourly, at most every ten minutes, balanced power (102).
    private long interval = 60 * 60 * 1000;
    private long fastestInterval = 10 * 60 * 1000;
    private int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Never longer than the interval. */
    public long getFastestInterval() {
        return Math.min(fastestInterval, interval);
    }

    public int getPriority() {
        return priority;
    }
}
