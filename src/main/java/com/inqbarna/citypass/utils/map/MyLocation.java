/*
 * Finds the device position through the Play services LocationClient and reports it to a
 * LocationResult. getLocation checks Play services and that GPS or network location is enabled,
 * connects, and starts a 20-second fallback timer; onConnected then asks for high-accuracy updates
 * every 5 seconds, no faster than every second. Fixes under 100 m are reported as final and cancel
 * the timer, while coarser fixes are reported as provisional only when more accurate than any
 * seen. If the timer fires first, a toast appears and the last known position, or null, is
 * reported as final. removeUpdates and restoreUpdates pause and resume the cycle.
 */
package com.inqbarna.citypass.utils.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.inqbarna.citypass.R;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, com.google.android.gms.location.LocationListener {

    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // Update frequency in milliseconds
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // A fast frequency ceiling in milliseconds
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    // Time to obtain the position before show the last one
    public static final int TIME_OBTAIN_POSITION = 20000;
    // ResultCode of locationSources
    public static final int RETURN_FROM_SETTINGS = 888;

    // LocationUpdates
    private LocationRequest locationRequest;
    private LocationClient locationClient;
    private Context context;
    /**
     * Best accuracy so far in metres; starting at Integer.MAX_VALUE lets the first coarse fix
     * through, and restoreUpdates does not reset it.
     */
    private float accuracy = Integer.MAX_VALUE;
    private Handler mHandler;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Timer fallbackTimer;
    LocationResult locationResult;
    private boolean removedUpdates = false;

    /**
     * Returns false and starts nothing when Play services are unavailable or both the GPS and
     * network providers are off.
     */
    public boolean getLocation(Context context, Fragment fragment, LocationResult result) {
        boolean res = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (resultCode == ConnectionResult.SUCCESS) {

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                res = true;

                // Sequence for update user location
                // Create the LocationRequest object
                locationRequest = LocationRequest.create();
                // Use high accuracy
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Set the update interval to 5 seconds
                locationRequest.setInterval(UPDATE_INTERVAL);
                // Set the fastest update interval to 1 second
                locationRequest.setFastestInterval(FASTEST_INTERVAL);
                locationClient = new LocationClient(context, this, this);
                locationClient.connect();

                // Created on the calling thread, because the timer task runs on the Timer's own
                // thread and must post its toast back here.
                mHandler = new Handler();

                fallbackTimer = new Timer();
                fallbackTimer.schedule(new GetLastLocation(), TIME_OBTAIN_POSITION);
                this.context = context;
                this.locationResult = result;
            }

        }
        return res;
    }

    /**
     * Stops the fallback timer and disconnects. restoreUpdates does nothing unless this has run
     * on a location that getLocation started.
     */
    public void removeUpdates() {
        // The flag is never cleared, so every later restoreUpdates call reconnects.
        removedUpdates = true;
        if(fallbackTimer != null) fallbackTimer.cancel();
        if (locationClient != null) {
            locationClient.disconnect();
        }
    }

    public void restoreUpdates(boolean timer) {
        if (removedUpdates && locationClient != null) {
            if (timer) {
                // A cancelled Timer cannot schedule again, so a fresh one is made; passing false
                // resumes updates with no fallback.
                fallbackTimer = new Timer();
                fallbackTimer.schedule(new GetLastLocation(), TIME_OBTAIN_POSITION);
            }
            locationClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can only be requested once the client is connected, so this waits for the
        // connection callback.
        locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location loc) {
        // With a best of 200 m, a 150 m fix is passed as provisional and becomes the new best, a
        // 180 m fix is dropped, and an 80 m fix is passed as final; updates keep running, so each
        // later fix under 100 m is passed as final again.
        if (loc.getAccuracy() < 100) {
            fallbackTimer.cancel();
            locationResult.updateLocation(loc, true);
        } else if (loc.getAccuracy() < accuracy) {
            accuracy = loc.getAccuracy();
            locationResult.updateLocation(loc, false);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Fires once, TIME_OBTAIN_POSITION ms after scheduling, unless a fix under 100 m or
     * removeUpdates cancels it first; updateLocation is called here on the Timer thread, not the
     * handler's.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.unable_get_location, Toast.LENGTH_LONG).show();
                }
            });
            // A client that has not connected (or failed to) has no last location to give.
            Location curLocation = locationClient.isConnected() ? locationClient.getLastLocation() : null;
            locationResult.updateLocation(curLocation, true);
        }
    }

    /**
     * Receives each reported fix; last is true for a final result, which from the fallback may
     * carry a null location.
     */
    public static abstract class LocationResult {
        public abstract void updateLocation(Location location, boolean last);
    }

}
