package com.inqbarna.citypass.fragments.ezmove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.ezmove.EzMoveInfoActivity;
import com.inqbarna.citypass.controllers.ModelController.OnLocationsReceived;
import com.inqbarna.citypass.controllers.ModelController.OnPOIsReceived;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.Place;
import com.inqbarna.citypass.utils.map.GetMapPins;
import com.inqbarna.citypass.utils.map.MyLocation;
import com.inqbarna.citypass.utils.map.MyLocation.LocationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Taxi map (POI type from the host intent's "POITypeId" extra, 6 for taxis). Shows the taxi POIs
 * around the device position; the host's reload calls refresh. EzMoveRentalMapFragment is the
 * same map for rentals.
 */
public class EzMoveTaxiMapFragment extends BaseMapFragment implements OnPOIsReceived {

	private int POITypeId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		View filters = view.findViewById(R.id.filters);
		filters.setVisibility(View.INVISIBLE);
		
		View info = view.findViewById(R.id.info);
		info.setOnClickListener(this);
		
		View pay_by_phone = view.findViewById(R.id.pay_by_phone_view);
		pay_by_phone.setVisibility(View.GONE);
		
		// There is no destination search here: the POIs are always around the device.
		View destination = view.findViewById(R.id.destination);
		destination.setVisibility(View.GONE);
		
		View actions = view.findViewById(R.id.actions);
		actions.setVisibility(View.GONE);
		
		View buttons = view.findViewById(R.id.buttons);
		buttons.setVisibility(View.VISIBLE);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Activity ac = getActivity();
		if(setupMapDone() && ac != null){
			doTask();
		}
	}
	
	@Override
	public void doTask() {
		
		POITypeId = getActivity().getIntent().getIntExtra("POITypeId", -1);
		locations_POIs = new ArrayList<CPPOI>();
		
		progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setMessage(getResources().getString(R.string.aquiring_location));
	    progressDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();
			}
		});
	    progressDialog.show();
	    
	    requestMyLocation();
	}
	
	/**
	 * Asks again for the POIs around the last known position. Nothing happens before the first
	 * request.
	 */
	public void refresh() {
		if(callDone && myPosition != null){
			progressDialog = new ProgressDialog(getActivity());
		    progressDialog.setMessage(getResources().getString(R.string.loading_data));
		    progressDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
		    progressDialog.show();
		    
		    double latitude = myPosition.getLocation().getLatitude();
			double longitude = myPosition.getLocation().getLongitude();
			modelController.getPOIs(this, POITypeId, latitude, longitude);
		}
	}
	
	private void realPosition(Location location){
		
		// A null fix leaves myPosition unchanged. The user is offered the location settings
		// instead.
		if(location != null){
			myPosition = new Place(location.getLatitude(), location.getLongitude()) {
				
				private static final long serialVersionUID = 1L;

				@Override
				public String getDestinationText() {
					return null;
				}
				
				@Override
				public Object requestPlaces(OnLocationsReceived locationReceiver) {
					return null;
				}
				
				@Override
				public int getCityId() {
					return 0;
				}
			};
			
			myPosition.setAccuracy(location.getAccuracy());
		}
		else{
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(progressDialog != null){
						progressDialog.dismiss();
						progressDialog = null;
					}
					new AlertDialog.Builder(getActivity())
			        .setTitle(R.string.location)
			        .setMessage(R.string.review_locations_settings)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setNegativeButton(R.string.skip, null)
			        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
			                startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
			            }
			        })
			        .show();
				}
			});
		}
	}
	
	@Override
	public void requestMyLocation(){
		
		myLocation = new MyLocation();
		if(progressDialog == null){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.aquiring_location));
			progressDialog.show();
		}
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myLocation.removeUpdates();
				getActivity().finish();
			}
		});
		
		LocationResult locationResult = new LocationResult(){
	        @Override
	        public void updateLocation(final Location location, boolean doCalls){
	        	
	        	if(getActivity() == null || getView() == null){
		        	return;
		        }
	        	
	        	if(progressDialog != null){
	        		progressDialog.dismiss();
	        		progressDialog = null;
	        	}
	        	
	        	// Provisional fixes, and every fix after the first request, only move the own
	        	// position marker.
	        	if(!doCalls || callDone){
	        		realPosition(location);
	        		
	        		paintMyPosition();
	        		
	        		if(!callDone && myPosition != null)
	        			getActivity().runOnUiThread(new Runnable() {
							public void run() {
								goToMyPosition();
							}
						});
        		}
	        	else {
					realPosition(location);
			        
			        // A null fix takes the settings-alert path in realPosition, and the request waits
			        // for a later final fix.
			        if(location != null){
			        	// Set before the request so that a later fix never repeats it.
			        	callDone = true;
			        	
			        	getActivity().runOnUiThread(new Runnable() {
							public void run() {
								progressDialog = new ProgressDialog(getActivity());
							    progressDialog.setMessage(getResources().getString(R.string.loading_data));
							    progressDialog.setOnCancelListener(new OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										getActivity().finish();
									}
								});
							    progressDialog.show();
							}
						});
			        	
			        	modelController.getPOIs(EzMoveTaxiMapFragment.this, POITypeId, location.getLatitude(), location.getLongitude());
			        }
				}
	        }
	    };
	    
	    // A false return means no location source is available. The user is sent to the location
	    // settings screen.
	    if(!myLocation.getLocation(getActivity(), this, locationResult)){
	    	if(progressDialog != null){
        		progressDialog.dismiss();
        		progressDialog = null;
        	}
	    	new AlertDialog.Builder(getActivity()).
	        setTitle(R.string.location).
	        setMessage(R.string.settings_location_off).
	        setIcon(android.R.drawable.ic_dialog_alert).
	        setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() { 
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
	                startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
	            }
	        }).
	        show();
	    }
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if(v.getId() == R.id.info){
			Intent intent = new Intent(getActivity(), EzMoveInfoActivity.class);
			intent.putExtra("POIType", POITypeId);
			startActivity(intent);
		}
	}

	@Override
	public void paintMapPoints(boolean zoom) {
		
		// Reached from the POI callback, off the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// clear() removes every marker, so the own position, the POIs and any route are
				// all painted again.
				mMap.clear();
			    
			    paintMyPosition();
			    
			    List<GetOverlaysAndUrls> items = new ArrayList<GetOverlaysAndUrls>();
			    // POIs that the model controller reports as filtered out (rentals only) get no pin.
			    for(CPPOI poi : locations_POIs)
			    	if(!modelController.isFilteredPOI(poi))
			    		items.add(poi);
			    new GetMapPins(items, getActivity(), mMap, R.drawable.default_pin, markerIds, new LatLngBounds.Builder());
				
				if(itinerary)
					paintRoute();
				
				if(markerMuPos != null){
					CameraPosition MY_POSITION = new CameraPosition.Builder().target(markerMuPos.getPosition()).zoom(16).bearing(0).build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(MY_POSITION), null);
				}
				
				if(progressDialog != null){
		    		progressDialog.dismiss();
		    		progressDialog = null;
		    	}
			}
		});
	}
	
	@Override
	public void onPOIsReceived(List<CPPOI> POIs) {
		
		// A null list signals a failed request. A non-null list, even an empty one, replaces the
		// current POIs.
		if(POIs != null){
			if(getActivity() != null && getView() != null){
				locations_POIs = POIs;
				paintMapPoints(true);
			}
		}
		else if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					if(progressDialog != null){
			    		progressDialog.dismiss();
			    		progressDialog = null;
			    	}
					
					// Dismissing the server-error alert finishes the host activity.
					com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
					alert.setOnDismissListener(new OnDismissListener() {
						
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
