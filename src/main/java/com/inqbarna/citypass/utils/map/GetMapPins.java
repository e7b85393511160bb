/*
 * Puts one marker on a Google map for each item with a pin URL and later swaps in the downloaded
 * icon. The constructor asks ModelController for each URL's drawable, with this as listener, adds
 * a marker using it or the default pin, extends the caller's bounds and records in the caller's
 * markerIds map which item each marker id stands for. When onDrawableReceived fires for a URL,
 * every marker tied to that URL is replaced on the UI thread, and both the markers list and
 * markerIds move over to the new marker ids.
 */
package com.inqbarna.citypass.utils.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;
import com.inqbarna.citypass.model.MarkerTypeId;
import com.inqbarna.citypass.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetMapPins implements ModelController.OnDrawableReceived {

    private GoogleMap mMap;

    /**
     * Pairs each marker with the pin URL it waits on; several markers may share one URL.
     */
    private List<Pair<String, Marker>> markers;

    private HashMap<String, MarkerTypeId> markerIds;
    private Activity ac;

    public GetMapPins(final List<GetOverlaysAndUrls> items, final Activity activity,
                      GoogleMap map, int defaultPin,
                      HashMap<String, MarkerTypeId> markerIds, LatLngBounds.Builder bounds) {
        ac = activity;
        this.markerIds = markerIds;
        mMap = map;
        markers = new ArrayList<Pair<String, Marker>>();
        for (GetOverlaysAndUrls it : items) {
            String url = it.getPinUrl(Utils.isHighResolution(activity));
            if (url != null) {
                Marker markerAdd;
                // The returned drawable, when not null, must be a BitmapDrawable, as it is cast to
                // one.
                Drawable d = ModelController.initInstance().getDrawableFromUrl(this, url, activity, activity.getResources().getDrawable(defaultPin));
                if (d != null) {
                    markerAdd = mMap.addMarker(new MarkerOptions()
                            .position(it.getLatLng())
                            .title(it.getTitle())
                            .snippet(it.getSnippet(ac))
                            .icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) d).getBitmap())));
                } else {
                    // With no drawable yet, the marker starts with R.drawable.default_pin and the
                    // request is made again, leaving onDrawableReceived to swap the icon later.
                    markerAdd = mMap.addMarker(new MarkerOptions()
                            .position(it.getLatLng())
                            .title(it.getTitle())
                            .snippet(it.getSnippet(ac))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.default_pin)));
                    ModelController.initInstance().getDrawableFromUrl(this, url, activity, activity.getResources().getDrawable(defaultPin));
                }
                Pair<String, Marker> pair = new Pair<String, Marker>(url, markerAdd);
                bounds.include(it.getLatLng());
                markerIds.put(markerAdd.getId(), new MarkerTypeId(it.getMarkerType(), it.getId()));
                markers.add(pair);
            }
        }

    }

    /**
     * A new marker with the original's position, title, snippet and the new icon takes its place,
     * so the caller must move anything keyed by the old id.
     */
    private Marker replaceMarker(Marker original, Drawable d) {
        Bitmap pin = ((BitmapDrawable) d).getBitmap();
        final Marker marker = mMap.addMarker(new MarkerOptions()
                .position(original.getPosition())
                .title(original.getTitle())
                .snippet(original.getSnippet())
                .icon(BitmapDescriptorFactory.fromBitmap(pin)));
        original.remove();
        return marker;
    }

    @Override
    public void onDrawableReceived(final Drawable d, final String url) {
        // GoogleMap and its markers may only be touched on the main thread.
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Changes are gathered in side lists because adding to or removing from markers
                // inside the for-each would throw ConcurrentModificationException.
                List<Pair<String, Marker>> markersRemove = new ArrayList<Pair<String, Marker>>();
                List<Pair<String, Marker>> markersAdd = new ArrayList<Pair<String, Marker>>();
                for (Pair<String, Marker> marker : markers) {
                    if (marker.first.equals(url)) {
                        Marker markerAdd;
                        markerAdd = replaceMarker(marker.second, d);
                        // Read before the old id is removed from markerIds, so the item link
                        // carries over to the new id.
                        MarkerTypeId mti = markerIds.get(marker.second.getId());
                        markerIds.put(markerAdd.getId(), mti);
                        markerIds.remove(marker.second.getId());
                        markersAdd.add(new Pair<String, Marker>(url, markerAdd));
                        // A fresh pair still matches the stored one in removeAll, since Pair
                        // equality compares both members.
                        markersRemove.add(new Pair<String, Marker>(url, marker.second));
                    }
                }
                markers.addAll(markersAdd);
                markers.removeAll(markersRemove);
            }
        });
    }
}
