// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

/**
 * A shape drawn by GoogleMap.addPolygon.
 */
public final class Polygon {

    private final GoogleMap map;
    private final PolygonOptions options;

    /**
     * Only GoogleMap.addPolygon creates polygons.
     */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public void remove() {
        map.removePolygon(this);
    }
}
