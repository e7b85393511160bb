// Stand-in for Google Play services (play-services-maps), written for this project; not the real library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support Fragment whose view is a plain FrameLayout standing for the map. The same GoogleMap is
 * kept for the fragment's life, across recreations of its view.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new GoogleMap(view);
        }
        else {
            map.view = view;
        }
        return view;
    }

    /**
     * The map, or null while the fragment has no view yet (or any more).
     */
    public final GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
