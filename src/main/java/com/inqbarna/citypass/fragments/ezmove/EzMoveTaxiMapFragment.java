package com.inqbarna.citypass.fragments.ezmove;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.inqbarna.citypass.R;

/**
 * Taxi map (POI type from the host intent's "POITypeId" extra, 6 for taxis): the EzMove map of
 * the taxi POIs around the device position, without a destination search; the host's reload
 * calls refresh. EzMoveRentalMapFragment is the same map for rentals.
 */
public class EzMoveTaxiMapFragment extends EzMoveMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.destination).setVisibility(View.GONE);
		return view;
	}
}
