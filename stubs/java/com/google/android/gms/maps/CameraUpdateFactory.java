// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Moves to the given target, zoom, tilt and bearing.
     */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return CameraUpdate.toPosition(cameraPosition);
    }

    /**
     * Centres on latLng at the given zoom, keeping tilt and bearing.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.toTargetAndZoom(latLng, zoom);
    }

    /**
     * Centres on the bounds at the greatest zoom that shows them whole inside the map view less
     * padding pixels on each side; tilt and bearing become 0. Applying it throws
     * IllegalStateException while the map view has no size.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.toBounds(bounds, padding);
    }
}
