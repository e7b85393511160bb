// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing: it keeps the markers, polylines, camera position and listeners it is
 * given. getMarkers, getPolylines, getInfoWindow, clickMarker and clickInfoWindow are not part of
 * the real GoogleMap; they let a run read the map and act as the user's taps.
 */
public final class GoogleMap {

    public interface InfoWindowAdapter {
        /**
         * The whole window for the marker, or null to use the default frame with getInfoContents.
         */
        View getInfoWindow(Marker marker);

        /**
         * The contents of the default frame, or null for the default title and snippet.
         */
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        /**
         * Returns true when the click is handled; false lets the map centre on the marker and open
         * its info window.
         */
        boolean onMarkerClick(Marker marker);
    }

    /** The app passes none (null). */
    public interface CancelableCallback {
    }

    /** The map's view, whose size a bounds camera move fits into. */
    View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private int nextMarkerId = 0;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * @throws IllegalStateException for a LatLngBounds update while the map view has no size
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, view.getWidth(), view.getHeight());
    }

    /**
     * Moves at once (nothing is drawn, so there is nothing to animate).
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
    }

    /**
     * Markers get the ids "m0", "m1", ... in the order they are added.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Keeps no polygon: nothing reads them back.
     */
    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon();
    }

    /**
     * Removes every marker and polyline and closes the info window. The camera and the listeners
     * stay.
     */
    public void clear() {
        infoWindowMarker = null;
        infoWindow = null;
        markers.clear();
        polylines.clear();
    }

    /**
     * Called by Marker.remove.
     */
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }

    /**
     * Closes any other info window and renders this marker's with the InfoWindowAdapter. A marker
     * no longer on the map gets none.
     */
    private void showInfoWindow(Marker marker) {
        hideInfoWindow(infoWindowMarker);
        if (!markers.contains(marker)) {
            return;
        }
        infoWindowMarker = marker;
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    private void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    /**
     * The markers on the map, oldest first (not in the real GoogleMap).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /**
     * The polylines on the map, oldest first (not in the real GoogleMap).
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    /**
     * The view the InfoWindowAdapter gave for the open info window; null when none is open or the
     * default window is used (not in the real GoogleMap).
     */
    public View getInfoWindow() {
        return infoWindow;
    }

    /**
     * Acts as a tap on the marker (not in the real GoogleMap): the OnMarkerClickListener is asked
     * first; unless it returns true, the camera centres on the marker and its info window opens.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom,
                cameraPosition.tilt, cameraPosition.bearing);
        showInfoWindow(marker);
    }

    /**
     * Acts as a tap on the marker's info window (not in the real GoogleMap): calls the
     * OnInfoWindowClickListener, if one is set.
     */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
