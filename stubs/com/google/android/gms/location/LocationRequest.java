// Stand-in for Google Play services location's LocationRequest (play-services-location): the
// fastest interval of a request, which FusedLocationProviderClient hands on to the framework; the
// framework's providers choose their own accuracy, so the priority and interval are not kept.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is dropped here. The public class stores it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * The interval is dropped here. The public class stores it.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
