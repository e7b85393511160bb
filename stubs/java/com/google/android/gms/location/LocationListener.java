// Stand-in for Google Play services (play-services-location), written for this project; not the real library.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes requested through LocationClient.requestLocationUpdates.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
