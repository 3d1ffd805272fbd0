// Stand-in for Google Play services' LocationRequest, which can't be had here: the interval and
// priority of a fused location request.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000;
    private long fastestInterval = -1;
    private int priority = 102;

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

    /** The fastest interval, which by default is the interval itself. */
    long getFastestInterval() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }

    int getPriority() {
        return priority;
    }
}
