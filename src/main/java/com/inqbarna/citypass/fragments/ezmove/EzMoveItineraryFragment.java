package com.inqbarna.citypass.fragments.ezmove;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.Place;
import com.inqbarna.citypass.ui.ButtonDialog;
import com.inqbarna.citypass.ui.ButtonDialogOpt;
import com.inqbarna.citypass.utils.map.MyLocation;

public class EzMoveItineraryFragment extends BaseMapFragment {
	
	private CPPOI poi;
	/**
	 * Use this method to get a new instance of this fragment.
	 * @return a new {@link EzMoveItineraryFragment} instance.
	 */
	public static EzMoveItineraryFragment newInstance(CPPOI poi){
		EzMoveItineraryFragment fragment = new EzMoveItineraryFragment();
		Bundle b = new Bundle();
		b.putSerializable("POI", poi);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// The POI is read from the host activity's intent extra "POI", so that extra must be set
		// before this runs.
		poi = (CPPOI) getActivity().getIntent().getSerializableExtra("POI");
		setupMapDone();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		/**
		 * Hide filters.
		 */
		View buttonFilters = view.findViewById(R.id.filters);
		buttonFilters.setVisibility(View.GONE);
		
		/**
		 * Hide actions at all.
		 */
		View actions = view.findViewById(R.id.actions);
		actions.setVisibility(View.GONE);
		
		/**
		 * Hide buttons.
		 */
		View buttons = view.findViewById(R.id.buttons);
		buttons.setVisibility(View.GONE);
		
		final ButtonDialog bd = new ButtonDialog(getActivity());
		// The choice takes two steps, first the mode and then the options. The itinerary only
		// starts after both dialogs are confirmed.
		bd.setOnClickOkListener(new ButtonDialog.OnClickButtonListener() {

			@Override
			public void onClickOk(final String mode) {
				
				// Show dialog for options
				ButtonDialogOpt bdo = new ButtonDialogOpt(getActivity());
				bdo.setOnClickOkListener(new ButtonDialogOpt.OnClickButtonListener() {
					
					@Override
					public void onClickOk(String opt) {
						waitForLocation(mode, opt);
					}
					
				});
				bdo.show();
			}
		
		});
		bd.show();
		
		// Back on the mode dialog closes the whole activity. Returning false still lets the dialog
		// handle the key itself.
		bd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK)
					getActivity().finish();
				return false;
			}
		});
		
		/**
		 * Request my location to enable itinerary.
		 */
		requestMyLocation();
		
		return view;
	}
	
	/**
	 * Re-posts itself every 500 ms, with no retry limit, until the location callback sets
	 * myPosition or the fragment leaves its activity. The mode and options chosen are passed
	 * through unchanged.
	 */
	private void waitForLocation(final String mode, final String options){
		if(myPosition == null){
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(getActivity() != null)
						waitForLocation(mode, options);
				}
			}, 500);	
		}else{
			Intent i = new Intent();
			// The route ends at the POI's location. The start point comes from myPosition.
			i.putExtra("endPoint", poi.getLocation());
			i.putExtra("mode", mode);
			i.putExtra("opt", options);
			doItinerary(i);
		}	
	}
	
	@Override
	public void requestMyLocation() {
		myLocation = new MyLocation();
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		    public void updateLocation(Location location, boolean doCalls) {
		    	Activity ac = getActivity();
		    	// Updates that arrive after the fragment is detached, and the timeout's empty one,
		    	// are ignored. Only the first fix is kept, because updates are removed right away.
		    	if(ac != null && location != null){
			        myLocation.removeUpdates();
			        // Only latitude and longitude are set here. The other members return null or
			        // 0.
			        myPosition = new Place(location.getLatitude(),location.getLongitude()){
						private static final long serialVersionUID = 1L;
	
						@Override
						public Object requestPlaces(
								com.inqbarna.citypass.controllers.ModelController.OnLocationsReceived locationReceiver) {
							return null;
						}
	
						@Override
						public String getDestinationText() {
							return null;
						}
	
						@Override
						public int getCityId() {
							return 0;
						}
			        };
		    	}
		    }
		};
		// When getLocation returns false, the user is offered the location settings screen. That
		// screen is started with request code MyLocation.RETURN_FROM_SETTINGS.
		if(!myLocation.getLocation(getActivity(), this, locationResult)){
        	new AlertDialog.Builder(getActivity())
    		.setTitle(R.string.location)
    		.setMessage(R.string.settings_location_off)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setPositiveButton(getResources().getString(R.string.settings),
    		   new DialogInterface.OnClickListener() {
    		       public void onClick(DialogInterface dialog, int whichButton) {
    		    	   Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
    		    	   startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
    		       }
    		   }).show();
		}
	}
	
}
