package com.inqbarna.citypass.utils.map;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.model.MarkerTypeId;

import java.util.HashMap;

/**
 * Fills the map's default info window with the marker's title and snippet. Markers whose info
 * window opens something when tapped (see BaseMapFragment.onInfoWindowClick) also show an arrow.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Activity ac;

    /**
     * The map's own marker id to type table. It is shared with the fragment, which keeps it up to
     * date as markers are added and replaced.
     */
    private HashMap<String, MarkerTypeId> markerIds;

    public CustomInfoWindowAdapter(Activity activity, HashMap<String, MarkerTypeId> markerIds) {
        this.ac = activity;
        this.markerIds = markerIds;
    }

    /**
     * Null keeps the map's default frame around getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = ac.getLayoutInflater().inflate(R.layout.info_window, null);

        ((TextView) view.findViewById(R.id.title)).setText(marker.getTitle());

        // Snippets may hold several lines (rental and bike POIs), or nothing at all.
        TextView snippet = (TextView) view.findViewById(R.id.snippet);
        String text = marker.getSnippet();
        if (text == null || text.trim().length() == 0) {
            snippet.setVisibility(View.GONE);
        }
        else {
            snippet.setText(text.trim());
        }

        view.findViewById(R.id.go).setVisibility(opensSomething(marker) ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * True for the types that onInfoWindowClick handles. The own position is registered as
     * ParkingType with id -1 and opens nothing; a marker missing from the table opens nothing either.
     */
    private boolean opensSomething(Marker marker) {
        MarkerTypeId mti = markerIds.get(marker.getId());
        if (mti == null) {
            return false;
        }
        switch (mti.getType()) {
            case POI:
            case POIAutoAndVelo:
                return mti.getId() != -1;
            case WhereIsMyCar:
            case Incident:
                return true;
            default:
                return false;
        }
    }
}
