// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap, made from the MarkerOptions given to addMarker. Its id ("m0", "m1", ...)
 * is unique within its map.
 */
public final class Marker {

    private final GoogleMap map;
    private final String id;
    private final MarkerOptions options;

    /**
     * Only GoogleMap.addMarker creates markers.
     */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /**
     * The image the marker was given (not part of the real Marker; for reading the map's state).
     */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /**
     * Takes the marker off its map, closing its info window if open.
     */
    public void remove() {
        map.removeMarker(this);
    }
}
