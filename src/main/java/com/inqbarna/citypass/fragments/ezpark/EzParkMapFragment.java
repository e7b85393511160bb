/*
 * Runs the parking map screen. Once the map is ready, it may first load base data. It then waits
 * for a location fix and asks for parking zones around the user's position or a chosen
 * destination, with a radius argument of 500. Zone results start a chain of point-of-interest
 * requests: park-and-ride, then parking garages, each only when enabled. When the chain ends,
 * paintMapPoints redraws the map from the merged lists. The callbacks share progressDialog,
 * callDone, destination, myPosition and ticket, and each step either reuses the dialog or
 * dismisses it. While auto refresh is enabled, a timer that lives between onResume and onPause
 * reloads the data after the user has moved, and buttons lead to the stored car position and a
 * pay-by-phone flow.
 */
package com.inqbarna.citypass.fragments.ezpark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkInfoActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneFeeListActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneTicketListActivity;
import com.inqbarna.citypass.activities.preferences.PayByPhoneSettingsActivity;
import com.inqbarna.citypass.adapters.FiltersAdapter;
import com.inqbarna.citypass.controllers.GetBasicDataController;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.CPParkingZone;
import com.inqbarna.citypass.model.MarkerTypeId;
import com.inqbarna.citypass.model.POIType;
import com.inqbarna.citypass.model.Place;
import com.inqbarna.citypass.model.UserInfo;
import com.inqbarna.citypass.ui.DialogTwoButtons;
import com.inqbarna.citypass.ui.HorizontalListView;
import com.inqbarna.citypass.ui.PopUpPBPError;
import com.inqbarna.citypass.utils.map.GetMapPins;
import com.inqbarna.citypass.utils.map.MyLocation;
import com.inqbarna.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the results of the filter bar, the zone and POI requests, the base data download and
 * the user info request through the listener interfaces it implements, and routes each into the
 * paint chain below.
 */
public class EzParkMapFragment extends BaseMapFragment implements FiltersAdapter.OnCallPaintMapPoints,
		ModelController.OnLocationsReceived, ModelController.OnPOIsReceived, GetBasicDataController.GetBasicData,
		ModelController.OnGetUserInfo {

	/**
	 * The destination pin that is on the map now; paintDestination removes it before adding a new
	 * one, so at most one destination pin is tracked.
	 */
	private Marker markerMyDestination;
	/**
	 * Parking zones from the last non-null onLocationsReceived; doTask starts it as an empty list
	 * so paintMapPoints can always addAll it.
	 */
	private List<CPParkingZone> locations_ParkingType;
	/**
	 * Handle of the most recent places or POI request; each new request overwrites it, and
	 * onDestroyView passes the last one to DataSource.forceStop.
	 */
	private Object ticket;
	/**
	 * True once the parking-garage request of the current chain has been sent, so onPOIsReceived
	 * paints instead of asking again. With both types enabled: zones arrive (false, park-and-ride
	 * sent), POIs arrive (garage sent, true), POIs arrive again and the map is painted.
	 */
	private boolean callParkRide = false;
	/**
	 * Non-null only between onResume and onPause while auto refresh is enabled; onPause discards
	 * it because a cancelled Timer cannot take new tasks.
	 */
	private Timer refreshData;
	/**
	 * Latest fix, recorded only while auto refresh is enabled; the refresh task compares it with
	 * locationAtLastRefresh.
	 */
	private Location curLocation;
	/**
	 * The location at the last refresh, or the first sample. It only moves forward when a refresh
	 * fires.
	 */
	private Location locationAtLastRefresh;
	/**
	 * Set by the refresh task so the repaint that follows keeps the user's camera; paintMapPoints
	 * clears it after every paint.
	 */
	private boolean noZoom = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Wires the filter, destination, info, car and pay-by-phone buttons to onClick, shows the
		// car button container and hides the go-to-position one.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View buttonFilters = view.findViewById(R.id.filters);
		buttonFilters.setOnClickListener(this);
		View destination = view.findViewById(R.id.destination);
		destination.setOnClickListener(this);
		View info = view.findViewById(R.id.info);
		info.setOnClickListener(this);
		View whereMyCarVisible = view.findViewById(R.id.wheres_my_car_view);
		whereMyCarVisible.setVisibility(View.VISIBLE);
		View wheresMyCar = view.findViewById(R.id.wheres_my_car);
		wheresMyCar.setOnClickListener(this);
		View payByPhone = view.findViewById(R.id.pay_by_phone);
		payByPhone.setOnClickListener(this);
		View goToMyPositionGone = view.findViewById(R.id.go_to_myposition_view);
		goToMyPositionGone.setVisibility(View.GONE);
		return view;
	}
	
	
	@Override
	public void doTask(){
		// Both lists restart empty, so a repeated doTask never paints stale results.
		locations_ParkingType = new ArrayList<CPParkingZone>();
		locations_POIs = new ArrayList<CPPOI>();

        // Mode 0 is MODE_PRIVATE; a stored "latitude" key means a car position was saved, and both
        // coordinates are read back as floats.
        SharedPreferences settings = getActivity().getSharedPreferences("MyCar", 0);
        if(settings.contains("latitude")){
        	myCarLocation = new LatLng(settings.getFloat("latitude", 0), settings.getFloat("longitude", 0));
        }

        // When a download starts, onBasicDataReceived continues the flow later; otherwise the
        // location search starts right here.
        if(!requestBasicData()){
        	
        	ModelController.initInstance().enableAllParkingTypes();
			Activity ac = getActivity();

			initFilterButtons(getView());

			// Because requestMyLocation only builds a dialog when progressDialog is null, it
			// reuses this one and replaces its cancel listener.
			progressDialog = new ProgressDialog(ac);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			progressDialog.setMessage(getResources().getString(R.string.aquiring_location));
			progressDialog.show();
			requestMyLocation();
        }
	}
	
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		// Starts only when the base class reports that the map is set up; otherwise doTask is not
		// run from here.
		if(setupMapDone()){
	    	doTask();
		}
    }

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Returns true only when the controller has started a download. In that case it registers this
	 * fragment as the listener and shows a spinner whose cancel stops the request and closes the
	 * activity.
	 */
	private boolean requestBasicData(){
		boolean downloading = false;
		if(GetBasicDataController.getInstance(getActivity()).requestBasicData()){

			GetBasicDataController.getInstance(getActivity()).setBasicDataListener(this);

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.loading_data));
			progressDialog.show();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					GetBasicDataController.getInstance(getActivity()).cancelRequest();
					getActivity().finish();
				}
			});

			downloading = true;
		}
		return downloading;
	}


	@Override
	public void onResume() {
		super.onResume();

		// First run is 20 s after resume, then every 20 s with fixed delay; nothing is scheduled
		// when auto refresh is off.
		if(modelController.isAutoRefreshEnabled()){
			if(refreshData == null){
				refreshData = new Timer();
			}
			refreshData.schedule(new refreshData(), 20000, 20000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels and drops the timer so the next onResume builds a new one and tasks never stack
		// up.
		if(modelController.isAutoRefreshEnabled()){
			if(refreshData != null){
				refreshData.cancel();
				refreshData = null;
			}
		}
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	private void initFilterButtons(View v){
		HorizontalListView hlv = (HorizontalListView) v.findViewById(R.id.listview);
		@SuppressWarnings("unchecked")
		FiltersAdapter mAdapter = new FiltersAdapter(this, getSherlockActivity());
		hlv.setAdapter(mAdapter);
		// Shrink the list to its content when all filter buttons fit on screen
		int totalWidth = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View listItem = mAdapter.getView(i, null, hlv);
			// Zero specs are MeasureSpec.UNSPECIFIED, so each item reports its natural width. For
			// example, four items of 150 px give 600; on a 720 px display the list is narrowed to
			// 600, while at 800 it keeps its layout width.
			listItem.measure(0, 0);
			totalWidth += listItem.getMeasuredWidth();
		}
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		if(totalWidth < width){
			ViewGroup.LayoutParams params = hlv.getLayoutParams();
			params.width = totalWidth;
			hlv.setLayoutParams(params);
			hlv.requestLayout();
		}
	}
	
	@Override
	public void requestMyLocation(){
		
		// A search from the user's position drops any chosen destination, so refresh and the POI
		// requests use myPosition.
		destination = null;
		// A new search from here: the next fix fetches the places again (after settings, too).
		callDone = false;
		// The location that this one replaces stops first, in case it still listens.
		if(myLocation != null) myLocation.removeUpdates();
		myLocation = new MyLocation();
		
		// Reuses a dialog already shown by doTask or requestBasicData. Otherwise it creates one,
		// so there is always a dialog to attach the cancel listener to.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.aquiring_location));
			progressDialog.show();
		}
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				myLocation.removeUpdates();
				getActivity().finish();
			}
		});
		
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){

			@Override
			public void updateLocation(Location location, boolean doCalls) {
				Activity ac = getActivity();
				if(ac != null){
					if(progressDialog != null){
						progressDialog.dismiss();
						progressDialog = null;
					}
					
					if(modelController.isAutoRefreshEnabled()){
						curLocation = location;
					}
					
					// Only moves the marker when the caller asks for no calls, or when a search
					// already ran. goToMyPosition centres the camera only while no search has
					// begun, for example on fixes with doCalls false before the first one with
					// doCalls true.
					if(doCalls == false || (doCalls && callDone == true)){
						realPosition(location);
						paintMyPosition();
						if(!callDone){
							goToMyPosition();
						}
					}
					else if(doCalls && callDone == false){
						// Set before the request, so fixes arriving while it runs take the branch
						// above and do not start a second search. No location makes no request, so
						// the next fix still asks for the places.
						callDone = location != null;
						
						realPosition(location);
						
						if(location != null){
							ticket = myPosition.requestPlaces(EzParkMapFragment.this);
						}
					}
				}
			};
		};
			
	    // A false return means no provider could be started. The dialog only offers the location
	    // settings, and the result comes back with the RETURN_FROM_SETTINGS request code.
	    if(!myLocation.getLocation(getActivity(), this, locationResult)){
		    //Show an error dialog that GPS is disabled...
			new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.location)
			    .setMessage(R.string.settings_location_off)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
						Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
			        }
			    })
			    .show();
	    }
	}
	
	private void fakeLocation(){
		myPosition = new Place(myFakeLatitude, myFakeLongitude) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public String getDestinationText() {
				return null;
			}

			@Override
			public int getCityId() {
				return 0;
			}

			@Override
			public Object requestPlaces(final ModelController.OnLocationsReceived locationReceiver) {
				if(progressDialog == null){
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getResources().getString(R.string.loading_data));
					progressDialog.show();
				}
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						getActivity().finish();
					}
				});
				
				double myLatitude = getLocation().getLatitude();
				double myLongitude = getLocation().getLongitude();
				
				return modelController.getLocationsByMyLocation(EzParkMapFragment.this, myLatitude, myLongitude, 500, modelController.getFilterValue(), -1);
			}};
		myPosition.setAccuracy(10);
	}
	
	/**
	 * Replaces myPosition with a Place at the fix. Its requestPlaces shows a loading dialog on the
	 * UI thread and asks the model for zones around that point. A null fix leaves myPosition
	 * unchanged and asks the user to review the location settings.
	 */
	private void realPosition(Location location){
		if(location != null){
			myPosition = new Place(location.getLatitude(), location.getLongitude()) {
				private static final long serialVersionUID = 1L;
				
				@Override
				public String getDestinationText() {
					return null;
				}

				@Override
				public int getCityId() {
					return 0;
				}

				@Override
				public Object requestPlaces(final ModelController.OnLocationsReceived locationReceiver) {
					// The dialog is posted to the UI thread because requestPlaces may be called
					// from elsewhere; the model request below runs on the calling thread.
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(progressDialog == null){
									progressDialog = new ProgressDialog(getActivity());
									progressDialog.setMessage(getResources().getString(R.string.loading_data));
									progressDialog.show();
								}
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										myLocation.removeUpdates();
										getActivity().finish();
									}
								});
							}});
					}
					Object ret = null;
					double myLatitude = getLocation().getLatitude();
					double myLongitude = getLocation().getLongitude();
					try{
						ModelController mc = ModelController.getInstance();
						// Without parking types the model cannot filter, so the user is sent back
						// to the main menu and ret stays null; a MyException from getInstance does
						// the same.
						if(mc.getParkingTypes() != null){
							ret = mc.getLocationsByMyLocation(EzParkMapFragment.this, myLatitude, myLongitude, 500, mc.getFilterValue(), -1);
						}
						else{
							Intent intent = new Intent(getActivity(), MainMenuActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					} catch (ModelController.MyException e) {
						Intent intent = new Intent(getActivity(), MainMenuActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					
					return ret;
				}};
			// Accuracy is copied so the position marker can reflect the fix's precision.
			myPosition.setAccuracy(location.getAccuracy());
		}
		else{
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(progressDialog != null){
							progressDialog.dismiss();
							progressDialog = null;
						}
			    		
				    	new AlertDialog.Builder(getActivity())
						    .setTitle(R.string.location)
						    .setMessage(R.string.review_locations_settings)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {}})
						    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
									Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
						        }
						    })
						    .show();
					}});
			}
		}
	}

	/**
	 * Filter changes repaint without moving the camera.
	 */
	@Override
	public void callPaintMapPoints() {
		paintMapPoints(false);
	}

	/**
	 * Draws the destination pin and adds its point to bounds, so the camera fit in paintMapPoints
	 * includes it. It is tagged as a ParkingType marker with id -1.
	 */
	public void paintDestination(final LatLngBounds.Builder bounds) {
    	Activity ac = getActivity();
    	// Called from paintMapPoints, which already runs on the UI thread, so runOnUiThread
    	// executes this at once and bounds is filled before build().
    	ac.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					double destLatitude = destination.getLocation().getLatitude();
					double destLongitude = destination.getLocation().getLongitude();
					if(markerMyDestination != null && markerIds.containsKey(markerMyDestination.getId())){
						markerMyDestination.remove();
						markerIds.remove(markerMyDestination.getId());
					}
					markerMyDestination = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(destLatitude, destLongitude))
					.title(getResources().getString(R.string.destination))
					.snippet("")
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ezpark_destination)));
					bounds.include(new LatLng(destLatitude, destLongitude)); 
					markerIds.put(markerMyDestination.getId(), new MarkerTypeId(MarkerTypeId.MarkerType.ParkingType, -1));	
				}});
	}

	@Override
	public void doCalls(Intent data) {
		destination = (Place) data.getSerializableExtra("Place");
		initFilterButtons(getView());
		if(destination != null){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			
			// Zones around the destination come back through onLocationsReceived, like a position
			// search.
			ticket = destination.requestPlaces(this);
		}
	}

	/**
	 * Re-requests data for the destination if there is one; otherwise for myPosition, but only
	 * after a position search has run. Before that it does nothing.
	 */
	public void refresh() {
		if(destination != null){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.loading_data));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			progressDialog.show();
			ticket = destination.requestPlaces(this);
		}
		else if(callDone == true){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.loading_data));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			progressDialog.show();
			ticket = myPosition.requestPlaces(this);
		}
	}

	@Override
    public void onClick(View v) {
		super.onClick(v);
		// Actions and filters toggle their panels; the flag pair passed to hideShowLayouts differs
		// between the two.
		if(v.getId() == R.id.actions){
			View filtersLayout = getView().findViewById(R.id.actions_layout);
			View listView = getView().findViewById(R.id.buttons);
			hideShowLayouts(listView, filtersLayout, true, false);
		}
		else if(v.getId() == R.id.filters){
			View filtersLayout = getView().findViewById(R.id.filters_layout);
			View listView = getView().findViewById(R.id.listview_view);
			hideShowLayouts(listView, filtersLayout, false, true);
		}
		else if(v.getId() == R.id.destination){
			selectTravelClick();
			FlurryAgent.logEvent("PARK_GO_ACTION");
		}
		else if(v.getId() == R.id.info){
        	Intent i = new Intent(getActivity(), EzparkInfoActivity.class);
        	getActivity().startActivity(i);
		}
		else if(v.getId() == R.id.pay_by_phone){
			try {
				// An inactive pay-by-phone account gets a pop-up with a link to its settings. An
				// active one fetches user info, and onUserInfoReceived chooses the next screen.
				if(!ModelController.getInstance().getPayByPhoneController().isActive()){
					final Dialog d = new Dialog(getActivity(),R.style.MyDialog);
					d.setContentView(R.layout.pop_up_pay_by_phone);
					((TextView)d.findViewById(R.id.title)).setText(R.string.parking_payment);
					((TextView)d.findViewById(R.id.text2)).setText(R.string.go_settings);
					d.findViewById(R.id.go_settings).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PayByPhoneSettingsActivity.class);
							startActivity(i);
							d.dismiss();
						}
					});
					d.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							d.dismiss();
						}
					});
					d.show();
				}
				else{
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getResources().getString(R.string.loading_data));
					// Not cancelable, so only onUserInfoReceived can dismiss it.
					progressDialog.setCancelable(false);
					progressDialog.show();
					ModelController.getInstance().getUserInfo(this, ModelController.getInstance().getPayByPhoneController().getUserId());
				}
			} catch (ModelController.MyException e) {
				Intent intent = new Intent(getActivity(), MainMenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				e.printStackTrace();
			}
		}
		
		else if(v.getId() == R.id.wheres_my_car){
			
			FlurryAgent.logEvent("PARK_WIMC_ACTION");
			
			SharedPreferences settings = getActivity().getSharedPreferences("MyCar", 0);
			// No stored car: the dialog offers to save the current spot through addMyCarPin(true).
			if(!settings.contains("latitude")){
				
				final DialogTwoButtons dialog = new DialogTwoButtons(getActivity(), R.string.where_is_my_car, R.string.set_location_as_car_parking);
				
				dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.findViewById(R.id.remember_pass).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addMyCarPin(true);
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}

			else{
				
				final DialogTwoButtons dialog = new DialogTwoButtons(getActivity(), R.string.where_is_my_car, R.string.another_car);
				
				dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// With a car stored, the close button also moves the camera to the car pin
						// at zoom 18.
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerMyCar.getPosition(), 18));
					}
				});
				
				dialog.findViewById(R.id.remember_pass).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Removes the old pin and its markerIds entry before storing and drawing
						// the new spot, so only one car pin is tracked.
						markerMyCar.remove();
						markerIds.remove(markerMyCar.getId());
						addMyCarPin(true);
						dialog.dismiss();
					}

				});
				
				dialog.show();
			}
		}
	}

	@Override
	public void paintMapPoints(final boolean zoom){
    	Activity ac = getActivity();
    	if(ac != null){
			ac.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(mMap != null){
						// clear removes every marker and shape, so everything below must be drawn
						// again on each paint.
						mMap.clear();
						List<GetOverlaysAndUrls> items = new ArrayList<GetOverlaysAndUrls>();
						items.addAll(locations_ParkingType);
						items.addAll(locations_POIs);
						LatLngBounds.Builder bounds = new LatLngBounds.Builder(); 
						paintMyPosition();
						if(destination != null){
							paintDestination(bounds);
						}
						if(myCarLocation != null){
							// Drawn where it was stored: addMyCarPin would store the current position.
							markerMyCar = mMap.addMarker(new MarkerOptions().position(myCarLocation)
									.title(getResources().getString(R.string.my_car)).snippet("")
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.mycar_pin_car)));
							markerIds.put(markerMyCar.getId(), new MarkerTypeId(MarkerTypeId.MarkerType.WhereIsMyCar, 1));
						}
						if(itinerary){
							paintRoute();
						}
						new GetMapPins(items, getActivity(), mMap, R.drawable.default_pin, markerIds, bounds);
						try{
							// 50 is the padding in pixels around the fitted bounds.
							if(!noZoom && zoom)mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));	
						} catch (IllegalStateException e) {
							// bounds.build() throws IllegalStateException when no point was
							// included, so the camera falls back to the position marker at zoom
							// 16.
							CameraPosition MY_POSITION = new CameraPosition.Builder()
							.target(markerMyPos.getPosition()).zoom(16).bearing(0)
							.build();
					    	mMap.animateCamera(CameraUpdateFactory
									.newCameraPosition(MY_POSITION), null);
						}
						// Reset here so a timer-driven refresh suppresses only its own zoom.
						noZoom = false;
					}
				}
			});
    	}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
    	// Stops only the last request that is still tracked when the view goes away.
    	if(ticket != null){
    		DataSource.getInstance().forceStop(ticket);
    	}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	

	@Override
	public void onLocationsReceived(List<CPParkingZone> listLocations) {
    	if(listLocations != null){
			locations_ParkingType = listLocations;
			locations_POIs = new ArrayList<CPPOI>();
    			if(ModelController.initInstance().isParkAndRideEnabled()){
    				
    				if(destination != null){
						ticket = ModelController.initInstance().getPOIs(EzParkMapFragment.this, POIType.PARK_AND_RIDE, destination.getLocation().getLatitude(), destination.getLocation().getLongitude());
    				}
    				else{
    					double latitude = myPosition.getLocation().getLatitude();
    					double longitude = myPosition.getLocation().getLongitude();
						ticket = ModelController.initInstance().getPOIs(EzParkMapFragment.this, POIType.PARK_AND_RIDE, latitude, longitude);
    				}
		            // False tells onPOIsReceived that a garage request may still follow this
		            // park-and-ride one.
		            callParkRide = false;
    			}
    			else if(ModelController.initInstance().isParkingGarageEnabled()){
    				// Set before the garage request so its reply ends the chain.
    				callParkRide = true;
    				
    				if(destination != null){
						ticket = ModelController.initInstance().getPOIs(EzParkMapFragment.this, POIType.PARKING_GARAGE, destination.getLocation().getLatitude(), destination.getLocation().getLongitude());
    				}
    				else{
    					double latitude = myPosition.getLocation().getLatitude();
    					double longitude = myPosition.getLocation().getLongitude();
						ticket = ModelController.initInstance().getPOIs(EzParkMapFragment.this, POIType.PARKING_GARAGE, latitude, longitude);
    				}
    			}
    			else{
    		    	progressDialog.dismiss();
    		    	progressDialog = null;
    				paintMapPoints(true);
    			}
    	}
    	else{
    		if(getActivity() != null){
    			if(progressDialog != null){
    			    progressDialog.dismiss();
    			    progressDialog = null;
    			}
	        	getActivity().runOnUiThread(new Runnable() {
	    			public void run() {
	    	    		com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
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
	public void onPOIsReceived(List<CPPOI> POIs) {
    	if(POIs != null){
    			locations_POIs.addAll(POIs);
    			if(!callParkRide && ModelController.initInstance().isParkingGarageEnabled()){
    				if(destination != null){
						ticket = ModelController.initInstance().getPOIs(EzParkMapFragment.this, POIType.PARKING_GARAGE, destination.getLocation().getLatitude(), destination.getLocation().getLongitude());
    				}
    				else{
    					double latitude = myPosition.getLocation().getLatitude();
    					double longitude = myPosition.getLocation().getLongitude();
						ticket = ModelController.initInstance().getPOIs(EzParkMapFragment.this, POIType.PARKING_GARAGE, latitude, longitude);
    				}
	    			callParkRide = true;
    			}
    			else{
	    			if(progressDialog != null){
	    				progressDialog.dismiss();
	    				progressDialog = null;
	    			}
    				paintMapPoints(true);
    			}
    	}
    	else{
    		if(getActivity() != null){
    			if(progressDialog != null){
    			    progressDialog.dismiss();
    			    progressDialog = null;
    			}
	        	getActivity().runOnUiThread(new Runnable() {
	    			public void run() {
	    	    		com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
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
	
	// Reloads the map data when the user has moved more than 50 meters since the last check
	class refreshData extends TimerTask {
        /**
         * Runs on the timer thread. The first tick that has a fix only records the baseline. Later
         * ticks compare against it, and a move of more than 50 m refreshes without zoom and moves
         * the baseline. For example, moves of 30 m then 30 m give no refresh on the second tick,
         * because the distance is measured from the baseline, not from the previous tick; a third
         * 30 m step reaches 90 m and refreshes.
         */
        @Override
        public void run() {
        	if(curLocation != null){
        		if(locationAtLastRefresh != null){
        			if(curLocation.distanceTo(locationAtLastRefresh) > 50){
            			noZoom = true;
            			// refresh() shows a ProgressDialog, so it runs on the UI thread.
            			getActivity().runOnUiThread(new Runnable() {
            				@Override
            				public void run() {
            					refresh();
            				}
            			});
        				locationAtLastRefresh = curLocation;
        			}
        		}
        		else{
        			locationAtLastRefresh = curLocation;
        		}
        	}
        }
    }
	
	@Override
	public void onBasicDataReceived(final boolean error) {
    	if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(error == false){
						initFilterButtons(getView());
						requestMyLocation();
					}
					else{
				    	if(progressDialog != null){
				    		progressDialog.dismiss();
				    		progressDialog = null;
				    	}
				    	if(getActivity() != null){
				        	getActivity().runOnUiThread(new Runnable() {
				    			public void run() {
				    	    		com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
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
		    	}});
	    }
	}

	@Override
	public void onUserInfoReceived(final int errorCode, final UserInfo ui) {
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(errorCode != -300 && errorCode != 0){
	    	if(getActivity() != null){
	        	getActivity().runOnUiThread(new Runnable() {
	    			public void run() {
	    				PopUpPBPError pbpError = new PopUpPBPError(getActivity(), errorCode);
	    				pbpError.show();
	    			}
	    		});
	    	}
		}
		else if(ui != null && ui.getFeeTickets().size() > 0){
			// The ticket list is passed on as a raw ArrayList together with the current position.
			Intent i = PayByPhoneTicketListActivity.getCallingIntent(getActivity(), (ArrayList) ui.getFeeTickets(), 
					myPosition.getLocation().getLatitude(), myPosition.getLocation().getLongitude());
			startActivity(i);
		}
		else if(ui != null && ui.getFeeTickets().size() == 0){
			startActivity(PayByPhoneFeeListActivity.getCallingIntent(getActivity(), myPosition.getLocation().getLatitude(), myPosition.getLocation().getLongitude()));
		}
		else if (errorCode == -300) {
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
			    		com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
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

}
