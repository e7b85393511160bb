// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A line drawn by GoogleMap.addPolyline.
 */
public final class Polyline {

    private final PolylineOptions options;

    /**
     * Only GoogleMap.addPolyline creates polylines.
     */
    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }
}
