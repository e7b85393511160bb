// Stand-in for Google Play services (play-services-location), written for this project; not the real library.
package com.google.android.gms.location;

/**
 * What LocationClient should ask Android's LocationManager for. The app always asks for high
 * accuracy (gps and network), so the stand-in keeps only the fastest interval.
 */
public final class LocationRequest {

    /** Use the GPS as well as the network provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    /**
     * The fastest rate, in milliseconds, at which the app takes updates. Fixes closer together
     * than this are not delivered.
     */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    long getFastestInterval() {
        return fastestInterval;
    }
}
