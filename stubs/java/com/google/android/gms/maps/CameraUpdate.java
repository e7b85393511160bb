// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by CameraUpdateFactory: a new target and zoom, a whole CameraPosition, or a
 * LatLngBounds to fit with padding. GoogleMap.moveCamera/animateCamera apply it.
 */
public final class CameraUpdate {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** Width and height in pixels of the whole world at zoom 0. */
    private static final double WORLD_SIZE = 256;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    private CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    static CameraUpdate toPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0, null, 0);
    }

    static CameraUpdate toTargetAndZoom(LatLng target, float zoom) {
        return new CameraUpdate(null, target, zoom, null, 0);
    }

    static CameraUpdate toBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, 0, bounds, padding);
    }

    /**
     * The position after this move, from the current one and the map view's size in pixels.
     *
     * @throws IllegalStateException for a bounds move while the map has no size yet, as the real
     *                               map does
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        // Web Mercator: at zoom z the world is WORLD_SIZE * 2^z pixels across.
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double usableWidth = Math.max(1, width - 2 * padding);
        double usableHeight = Math.max(1, height - 2 * padding);
        double fitZoom = Math.min(
                Math.log(usableWidth / (WORLD_SIZE * lngFraction)) / Math.log(2),
                Math.log(usableHeight / (WORLD_SIZE * latFraction)) / Math.log(2));
        return new CameraPosition(bounds.getCenter(), clampZoom((float) fitZoom), 0, 0);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
