// Stand-in for Google Play services (play-services-location), written for this project; not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location client that hands on to Android's LocationManager. connect() reports onConnected on
 * the main thread; fixes are asked from the gps and network providers and delivered on the
 * main thread.
 */
public class LocationClient implements GooglePlayServicesClient {

    private static final String[] LAST_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Each app listener with the Android listener that forwards to it. */
    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connecting = false;
    private boolean connected = false;

    /**
     * The stand-in never fails to connect, so connectionFailedListener is not called.
     */
    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Posts onConnected to the main looper. Calling it while connected or connecting does
     * nothing; a disconnect() before the post runs cancels it.
     */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocationClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                connectionCallbacks.onConnected(null);
            }
        });
    }

    /**
     * True from onConnected until disconnect().
     */
    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Stops every update requested through this client.
     */
    public synchronized void disconnect() {
        connecting = false;
        connected = false;
        for (LocationListener listener : forwarders.keySet().toArray(new LocationListener[0])) {
            removeLocationUpdates(listener);
        }
    }

    /**
     * The newest last-known fix of the enabled gps, network and passive providers, or null when
     * none has one.
     */
    public Location getLastLocation() {
        checkConnected();
        Location newest = null;
        for (String provider : LAST_LOCATION_PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || isNewer(location, newest))) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    /**
     * Registers with the enabled gps and network providers, no more often than the request's
     * fastest interval. A listener that is already registered is registered again with the new
     * request.
     */
    public synchronized void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        removeLocationUpdates(listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwarders.put(listener, forwarder);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0,
                        forwarder, Looper.getMainLooper());
            }
        }
    }

    private void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }

    /**
     * Compares the elapsed-realtime stamps, and the UTC times when those are equal (e.g. both unset).
     */
    private static boolean isNewer(Location location, Location than) {
        if (location.getElapsedRealtimeNanos() != than.getElapsedRealtimeNanos()) {
            return location.getElapsedRealtimeNanos() > than.getElapsedRealtimeNanos();
        }
        return location.getTime() > than.getTime();
    }

    private synchronized void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
