/*
 * Fills the destination picker with public places of interest. When ModelController already holds
 * some, they are shown at once; otherwise they are requested with this fragment as the callback. A
 * null result shows a server error dialog, and dismissing it closes the activity. Clicking a POI
 * hands it to setAddress.
 */
package com.inqbarna.citypass.fragments.ezpark;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.POIType;
import com.inqbarna.citypass.ui.AlertDialog;

import java.util.List;

public class EzparkGOByPOIFragment extends EzparkBaseGOFragment implements ModelController.OnPOIsReceived,
		AdapterView.OnItemClickListener {
	private ModelController modelController;

	public EzparkGOByPOIFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * A null list means the request failed. Both branches do nothing when the fragment is no
	 * longer attached to an activity.
	 */
	@Override
	public void onPOIsReceived(final List<CPPOI> POIs) {	
		if(POIs!=null){
			if(getActivity() != null ){
				setPlaces(POIs);	
				getActivity().runOnUiThread( new Runnable() {					
					@Override
					public void run() {
						((ProgressBar) EzparkGOByPOIFragment.this.getView().
								findViewById(R.id.progressBar)).setVisibility(View.GONE);
				        // Refreshes the list after setPlaces has queued the adapter binding and
				        // filtering.
				        setList();
					}
				});
			}
		}		
		else {
			if(getActivity() != null ){
				getActivity().runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						AlertDialog alert = new AlertDialog(getActivity(), R.string.server_error);					
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								getActivity().finish();
							}
						});

						alert.show();
					}
				});
			}			
		}
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The click listener can be set now, because the list view exists since onCreateView.
		setOnItemClickListener(this);
		modelController = ModelController.initInstance();
		List<CPPOI> POIs = modelController.getPublicPlaces();
		// An empty cache starts an asynchronous fetch. super.onActivityCreated runs last, so in
		// the cached branch places is already set and the base class hides the progress bar.
		if(POIs.size()==0){
			modelController.getPOIs(this, POIType.PUBLIC_PLACES);
		}else{
			setPlaces(POIs);	
		}		
		super.onActivityCreated(savedInstanceState);		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter holds only the POIs given to setPlaces, so the cast matches them.
		CPPOI poi = (CPPOI)parent.getItemAtPosition(position);
		setAddress(poi);	
	}
}
