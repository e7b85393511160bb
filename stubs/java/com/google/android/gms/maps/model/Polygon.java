// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps.model;

/**
 * A shape drawn by GoogleMap.addPolygon. The stand-in keeps no shapes, so removing one does nothing.
 */
public final class Polygon {

    /**
     * Only GoogleMap.addPolygon creates polygons.
     */
    public Polygon() {
    }

    public void remove() {
    }
}
