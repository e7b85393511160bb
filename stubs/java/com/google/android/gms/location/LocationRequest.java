// Stand-in for Google Play services (play-services-location), written for this project; not the real library.
package com.google.android.gms.location;

/**
 * What LocationClient should ask Android's LocationManager for: the accuracy wanted and how often.
 */
public final class LocationRequest {

    /** Use the GPS as well as the network provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** The default: the network provider only. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000;
    private long fastestInterval = interval / 6;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY) {
            throw new IllegalArgumentException("invalid quality: " + priority);
        }
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The wanted update interval in milliseconds. The stand-in delivers every fix the providers
     * give that is at least the fastest interval after the previous one.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        return this;
    }

    /**
     * The fastest rate, in milliseconds, at which the app takes updates. Fixes closer together
     * than this are not delivered.
     */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
