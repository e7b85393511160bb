/*
 * Shows a map of points of interest of one type, taken from the launching intent's "POITypeId"
 * extra, around the user's location or a chosen destination, and requests itineraries to that
 * destination. onActivityCreated calls doTask, which shows a progress dialog and starts
 * requestMyLocation; the first usable fix sets callDone and asks modelController for POIs, and
 * onPOIsReceived stores them and redraws through paintMapPoints. Choosing a destination through
 * EzparkGOActivity leads to doCalls, which adds RoutingDialogsFragment; its choices return through
 * the two onDoItinerary overloads, which call getItinerary. progressDialog is shared state: each
 * step that starts a request shows a new one, and painting or error handling dismisses it and sets
 * it to null.
 */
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.ezmove.EzMoveInfoActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkGOActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.controllers.ModelController.OnLocationsReceived;
import com.inqbarna.citypass.controllers.ModelController.OnPOIsReceived;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.fragments.RoutingDialogsFragment;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;
import com.inqbarna.citypass.interfaces.OnDoItineraryListener;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.Filter;
import com.inqbarna.citypass.model.Place;
import com.inqbarna.citypass.model.Routing;
import com.inqbarna.citypass.utils.map.GetMapPins;
import com.inqbarna.citypass.utils.map.MyLocation;
import com.inqbarna.citypass.utils.map.MyLocation.LocationResult;

import java.util.ArrayList;
import java.util.List;

public class EzMoveMapFragment extends BaseMapFragment implements 
OnPOIsReceived, 
OnClickListener, 
OnDoItineraryListener{

	/**
	 * Request code for the destination picker started in selectTravelClick.
	 */
	private static final int SELECT_DESTINATION = 0;
	/**
	 * Tag under which doCalls adds the routing dialogs fragment.
	 */
	private static final String DIALOGS_FRAGMENT = "dialogs_fragment";
	
	/**
	 * Read in doTask, -1 when the extra is missing; it selects the POI type requested, the
	 * analytics event name, the itinerary mode and how onDoItinerary(String) reads the user's
	 * choice.
	 */
	private int POITypeId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The base layout is reused: filters, pay-by-phone and actions are hidden, the buttons row
		// is shown, and taps on info and destination reach onClick below.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		View filters = view.findViewById(R.id.filters);
		filters.setVisibility(View.INVISIBLE);
		
		View info = view.findViewById(R.id.info);
		info.setOnClickListener(this);
		
		View pay_by_phone = view.findViewById(R.id.pay_by_phone_view);
		pay_by_phone.setVisibility(View.GONE);
		
		ImageButton destination = (ImageButton) view.findViewById(R.id.destination);
		destination.setOnClickListener(this);
		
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
		// The location and POI work starts only when setupMapDone() returns true and the fragment
		// is attached to an activity.
		if(setupMapDone() && ac != null){
			doTask();
		}
	}
	
	@Override
	public void doTask() {
		
		// Cancelling this dialog finishes the whole activity.
		progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setMessage(getResources().getString(R.string.aquiring_location));
	    progressDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();
			}
		});
	    progressDialog.show();
	    
	    // Because progressDialog is non-null here, requestMyLocation keeps this dialog and only
	    // replaces its cancel listener.
	    requestMyLocation();
	    
	    locations_POIs = new ArrayList<CPPOI>();
	    
	    POITypeId = getActivity().getIntent().getIntExtra("POITypeId", -1);
	}
	
	public void refresh() {
		
		// Does nothing until the first POI request has been made; after that it reloads POIs
		// around the destination if one is set, otherwise around the user.
		if(callDone){
			progressDialog = new ProgressDialog(getActivity());
		    progressDialog.setMessage(getResources().getString(R.string.loading_data));
		    progressDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
		    progressDialog.show();
		    
			if(destination != null)
				modelController.getPOIs(this, POITypeId, destination.getLocation().getLatitude(), destination.getLocation().getLongitude());
			else{
				double latitude = myPosition.getLocation().getLatitude();
				double longitude = myPosition.getLocation().getLongitude();
				modelController.getPOIs(this, POITypeId, latitude, longitude);
			}
		}
	}
	
	@Override
	public void doCalls(Intent data) {
		
		// Kept for refresh and both onDoItinerary overloads, which route from myPosition to this
		// place.
		destination = (Place) data.getSerializableExtra("Place");
		
		RoutingDialogsFragment frag = new RoutingDialogsFragment();
		
		getActivity().getSupportFragmentManager().beginTransaction().
		add(frag, DIALOGS_FRAGMENT).
		commitAllowingStateLoss();
		
		// The dialogs fragment reports the user's routing choices back through the onDoItinerary
		// overloads.
		frag.setListener(this);
	}

	/**
	 * Builds a Place at myFakeLatitude/myFakeLongitude with accuracy 10; the anonymous subclass
	 * returns null or 0 from the abstract Place methods, as realPosition does.
	 */
	private void fakePosition(){
		myPosition = new Place(myFakeLatitude, myFakeLongitude) {
			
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
		
		myPosition.setAccuracy(10);
	}
	
	/**
	 * A non-null fix replaces myPosition; a null fix leaves myPosition unchanged and, on the UI
	 * thread, closes the progress dialog and offers the location settings screen.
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
					progressDialog.dismiss();
					progressDialog = null;
					new AlertDialog.Builder(getActivity())
			        .setTitle(R.string.location)
			        .setMessage(R.string.review_locations_settings)
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			            // Skip only closes the alert, leaving the map without a position.
			            @Override
			            public void onClick(DialogInterface dialog, int which) {

			            }
			        })
			        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
			                // Opens the system location settings with
			                // MyLocation.RETURN_FROM_SETTINGS as request code.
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
		// Clearing the destination makes refresh and later POI requests centre on the user again.
		destination = null;
		
		myLocation = new MyLocation();
		// Creates a dialog only when none is showing, so the one from doTask is reused.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.aquiring_location));
			progressDialog.show();
		}
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Location updates are stopped before finishing so the callback does not outlive
				// the activity.
				myLocation.removeUpdates();
				getActivity().finish();
			}
		});
		
		LocationResult locationResult = new LocationResult(){
	        @Override
	        public void updateLocation(Location location, boolean doCalls){
	        	
	        	// The callback can arrive after the fragment lost its activity or view; nothing
	        	// can be drawn then.
	        	if(getActivity() == null || getView() == null){
		        	return;
		        }
	        	
	        	if(progressDialog != null){
	        		progressDialog.dismiss();
	        		progressDialog = null;
	        	}
	        	
	        	// If this fix does not ask for calls, or POIs were already requested, only the
	        	// user marker is moved, and the camera follows it only before the first POI
	        	// request. Otherwise this is the first fix that asks for POIs.
	        	if(!doCalls || (doCalls && callDone)){
	        		realPosition(location);
	        		
	        		paintMyPosition();
	        		
	        		if(!callDone)
	        			goToMyPosition();   
        		}
	        	else if (doCalls && !callDone) {
					// A loading dialog covers the POI request; paintMapPoints or the error path of
					// onPOIsReceived closes it.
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
					
					// Set before the request so that later fixes take the first branch and never
					// fire a second initial POI request. No location makes no request, so the
					// next fix still asks for the POIs.
					callDone = location != null;
					// With a null location this shows the settings alert and no POI request
					// follows.
					realPosition(location);
			        
			        if(location != null){
			        	double latitude = myPosition.getLocation().getLatitude();
			        	double longitude = myPosition.getLocation().getLongitude();
			        	modelController.getPOIs(EzMoveMapFragment.this, POITypeId, latitude, longitude);
			        }
				}
	        }
	    };
	    
	    // getLocation returning false means no provider could be used; the user is sent toward the
	    // settings and no POIs are requested.
	    if(!myLocation.getLocation(getActivity(), this, locationResult))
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
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if(v.getId() == R.id.actions){
			View filtersLayout = getView().findViewById(R.id.actions_layout);
			View listView = getView().findViewById(R.id.buttons);
			// Swaps the actions layout and the buttons row through the base class's
			// hideShowLayouts.
			hideShowLayouts(listView, filtersLayout, false, false);
		}
		else if(v.getId() == R.id.info){
			Intent intent = new Intent(getActivity(), EzMoveInfoActivity.class);
			intent.putExtra("POIType", getPOITypeId());
			startActivity(intent);
		}
		else if(v.getId() == R.id.destination){
			
			// Example: POITypeId 2 logs "MOVE_TYPE2_GO_ACTION".
			String log = "MOVE_TYPE" + POITypeId + "_GO_ACTION";
			FlurryAgent.logEvent(log);
			
			selectTravelClick();
		}
	}
	
	@Override
	public void selectTravelClick() {
		// The picker's result comes back under SELECT_DESTINATION; doCalls reads its "Place"
		// extra.
		Intent intent = new Intent(getActivity(), EzparkGOActivity.class);
		startActivityForResult(intent, SELECT_DESTINATION);
	}
	
	public int getPOITypeId() {
		return POITypeId;
	}

	@Override
	public void paintMapPoints(boolean zoom) {
		
		// Posted to the UI thread because it is called from the POI callback.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Clearing removes every marker and the route, so the user position, the POIs and
				// any route are all drawn again in this order.
				mMap.clear();
			    
			    LatLngBounds.Builder builder = new LatLngBounds.Builder();
			      
			    //paintMyPosition
			    paintMyPosition();
			    
			    //paintPOIs
				paintPOIs(builder);
				
				if(itinerary)
					paintRoute();
				
				// Uses markerMyPos as set by paintMyPosition above, centring at zoom 16 with north
				// up.
				CameraPosition MY_POSITION = new CameraPosition.Builder().target(markerMyPos.getPosition()).zoom(16).bearing(0).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(MY_POSITION), null);
				
				if(progressDialog != null){
		    		progressDialog.dismiss();
		    		progressDialog = null;
		    	}
			}
		});
	}
	
	private void paintPOIs(LatLngBounds.Builder builder){
		// POIs for which modelController.isFilteredPOI returns true are left off the map;
		// GetMapPins draws the rest with the default pin and records them in markerIds and the
		// bounds builder.
		List<GetOverlaysAndUrls> items = new ArrayList<GetOverlaysAndUrls>();
	    for(CPPOI poi : locations_POIs)
	    	if(!modelController.isFilteredPOI(poi))
	    		items.add(poi);
	    
	    new GetMapPins(items, getActivity(), mMap, R.drawable.default_pin, markerIds, builder);
	}
	
	@Override
	public void onPOIsReceived(List<CPPOI> POIs) {
		
		// A null list signals a failed request: the dialog closes and a server error alert is
		// shown, whose dismissal finishes the activity.
		if(POIs != null){
			if(getActivity() != null & getView() != null){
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
	
	private String getModeItinerary(){
		// Any POI type other than 1, 2 or 5, including the -1 default, routes as "Drive".
		String mode = "Drive";
		
		switch (POITypeId) {
			case 2:
				mode = "PublicBikeRenting";
				break;
				
			case 1:
				mode = "PublicCarRenting";
				break;
			
			case 5:
				mode = "PublicTransport";
				break;
	
			default:
				break;
		}
		
		return mode;
	}
	
	@Override
	public void onDoItinerary(List<String> values) {
		
		if(getActivity() != null & getView() != null){
			
			// The routing filters of this POI type define the parameter names; values must hold at
			// least one entry per filter, in the same order.
			Routing mRouting = ModelController.initInstance().getPOITypeById(POITypeId).getRouting();
			List<Filter> filters = mRouting.getRouting();
			
			String filterRes = "";
			
			// Joins name=value pairs with "&", e.g. filters a and b with values x and y give
			// "a=x&b=y"; no filters give an empty string.
			for(int i = 0; i < filters.size(); i++){
				if(i < filters.size()-1){
					filterRes += filters.get(i).getFilterName() + "=" + values.get(i) + "&";
				}
				else
					filterRes += filters.get(i).getFilterName() + "=" + values.get(i);
			}
			
			progressDialog = new ProgressDialog(getActivity());
		    progressDialog.setMessage(getResources().getString(R.string.loading_data));
		    progressDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
			});
		    progressDialog.show();
			
			// Filter-based itineraries always ask for distance in kilometres with option "end" and
			// equipage 0.
			String type = "distance";
			String kilomiles = "kilometer";
			String opt = "end";
			
			double latitude = myPosition.getLocation().getLatitude();
        	double longitude = myPosition.getLocation().getLongitude();
			
			modelController.getItinerary(this, getModeItinerary(), latitude, longitude, destination.getLocation().getLatitude(), destination.getLocation().getLongitude(), type, kilomiles, opt, filterRes, 0L);
		}
	}
	
	@Override
	public void onDoItinerary(String value) {
		
		// A null choice sends no request.
		if(getActivity() != null & getView() != null && value != null){
								
			String type = "distance";
			String kilomiles = "kilometer";
			String opt = "end";
			int equipage = 0;
			
			// Only bike (2) and transport (5) types read the choice: drop_bike sets equipage 2,
			// keep_bike 0; fastest sets type "time", less_changes "LessChanges"; any other text
			// keeps distance and 0.
			if(POITypeId == 2){
				if(value.equals(getResources().getString(R.string.drop_bike)))
		    		equipage = 2;
		    	else if(value.equals(getResources().getString(R.string.keep_bike)))
		    		equipage = 0;
			}
			else if(POITypeId == 5){
				if(value.equals(getResources().getString(R.string.fastest)))
					type = "time";
				else if(value.equals(getResources().getString(R.string.less_changes)))
					type = "LessChanges";
			}
			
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
			
			// This overload sends no filter string, only the type and equipage chosen above.
			modelController.getItinerary(this, getModeItinerary(), latitude, longitude, destination.getLocation().getLatitude(), destination.getLocation().getLongitude(), type, kilomiles, opt, null, equipage);
		}
	}
}
