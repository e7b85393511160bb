/*
 * Lists the travel points of the model's current itinerary, using the itinerary's base URL,
 * through an IndicatorsAdapter. If the model lookup throws MyException, it goes back to the main
 * menu instead and still returns the inflated view with no adapter.
 */
package com.inqbarna.citypass.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.adapters.IndicatorsAdapter;
import com.inqbarna.citypass.controllers.ModelController;

public class RouteIndicationsFragment extends Fragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.route_indications_fragment, container, false);
		
		final ListView listView = (ListView)view.findViewById(R.id.indications_list);
		try {
			// getInstance can throw MyException, which the catch below handles.
			IndicatorsAdapter adapter = new IndicatorsAdapter(getActivity(), ModelController.getInstance().getItinerary()
					.getTravelPoints(), ModelController.getInstance().getItinerary().getBaseUrl());
			listView.setAdapter(adapter);
			
		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getActivity(), MainMenuActivity.class);
			// CLEAR_TOP brings an existing main menu activity forward and finishes the activities
			// above it in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}
		return view;
	}
	

}
