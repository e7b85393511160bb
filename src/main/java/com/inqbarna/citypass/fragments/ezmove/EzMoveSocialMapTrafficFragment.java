/*
 * Shows traffic incidents near the user on a map and lets the user report a new incident at their
 * current location. Startup runs in a fixed order: onActivityCreated loads categories if none are
 * cached, onCategoriesReceived or doTask then calls requestMyLocation, and the first fix marked
 * doCalls requests incidents. onIncidentsReceived stores them in mIncidents and paintMapPoints
 * draws them. reportIncident gets its own fix before sending, and a successful report starts a new
 * location request. The progressDialog, myPosition, callDone and ticket fields are shared by these
 * steps and are replaced as each step starts.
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
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficIncidentDetail;
import com.inqbarna.citypass.adapters.FiltersIncidentAdapter;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.controllers.ModelController.OnLocationsReceived;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;
import com.inqbarna.citypass.model.Incident;
import com.inqbarna.citypass.model.Place;
import com.inqbarna.citypass.utils.Utils;
import com.inqbarna.citypass.utils.map.GetMapPins;
import com.inqbarna.citypass.utils.map.MyLocation;
import com.inqbarna.citypass.utils.map.MyLocation.LocationResult;
import com.inqbarna.datasource.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the ModelController callbacks, so the incident, category and report requests made
 * here report back to this fragment. Each callback posts its UI work with runOnUiThread.
 */
public class EzMoveSocialMapTrafficFragment extends BaseMapFragment implements
	View.OnClickListener, ModelController.OnGetIncidentsReceived, FiltersIncidentAdapter.OnCallPaintMapPoints,
	ModelController.OnIncidentReported, ModelController.OnGetCategoriesReceived {

    /**
     * Request code used to match the camera result in onActivityResult.
     */
    public static final int TAKE_PHOTO = 333;
    /**
     * Last non-null incident list from the server. paintMapPoints and getIncidentById read it, so
     * they need a completed incidents request first.
     */
    public List<Incident> mIncidents;
    /**
     * Handle from the latest ModelController request. The category dialog's cancel listener passes
     * it to DataSource.forceStop.
     */
    private Object ticket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
	// Hides the filters and actions buttons from the base layout and shows only the new-incident
	// button, which this class handles in onClick.
	View view = super.onCreateView(inflater, container, savedInstanceState);
	
	final View buttonFilters = view.findViewById(R.id.filters);
	buttonFilters.setVisibility(android.view.View.GONE);
	
	final View buttonActions = view.findViewById(R.id.actions);
	buttonActions.setVisibility(android.view.View.GONE);
	
	View new_inc = view.findViewById(R.id.new_incident);
	new_inc.setVisibility(android.view.View.VISIBLE);
	new_inc.setOnClickListener(this);
	
	return view;
    }
    
    /**
     * Returns true only when it has started a category request. In that case onCategoriesReceived,
     * not onActivityCreated, moves on to the location request.
     */
    private boolean requestBasicData()
    {
	boolean requested = false;
	
	if (modelController.getCategories() == null || modelController.getCategories().isEmpty())
	{
	    progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage(getResources().getString(R.string.loading_data));
	    progressDialog.show();
	    ticket = ModelController.initInstance().getCategories(EzMoveSocialMapTrafficFragment.this, Utils.isHighResolution(getActivity()));
	    progressDialog.setOnCancelListener(new OnCancelListener()
		{
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
			// With no ticket, cancelling only closes the dialog and leaves the activity open.
			if(ticket != null)
			{
			    DataSource.getInstance().forceStop(ticket);
			    getActivity().finish();
			}
			
		    }
		});
	    requested = true;
	}
	
	return requested;
    }
    
    /**
     * Because && short-circuits, categories are only requested once setupMapDone() is true. doTask
     * runs only when nothing had to be requested.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
	super.onActivityCreated(savedInstanceState);
	final Activity ac = getActivity();
	if (setupMapDone() && !requestBasicData() && ac != null)
	{
	    doTask();
	}
    }
    
    @Override
    public void doTask()
    {
	if (getActivity() != null)
	{
	    // requestMyLocation finds this dialog non-null, reuses it and replaces this
	    // finish-on-cancel listener with its own, which only removes location updates.
	    progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setMessage(getResources().getString(R.string.aquiring_location));
	    progressDialog.setOnCancelListener(new OnCancelListener()
		{
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
			getActivity().finish();
		    }
		});
	    progressDialog.show();
	    
	    requestMyLocation();
	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode) {
    	case TAKE_PHOTO:
    	    // A null Intent is ignored, so no photo is passed to mQuickAction.
    	    if (data != null)
    		mQuickAction.photoAdded(data.getData());
	    break;
    	  default:
    	    break;
    	}
        }
    
    /**
     * Builds myPosition from myFakeLatitude and myFakeLongitude with a fixed accuracy of 10,
     * instead of from a real fix.
     */
    private void fakeLocation(){
	myPosition = new Place(myFakeLatitude, myFakeLongitude) 
    	{	
    		private static final long serialVersionUID = 1L;

		@Override
		public Object requestPlaces(OnLocationsReceived locationReceiver) 
		{
		    return null;
		}
		
		@Override
		public String getDestinationText() 
		{
		    return null;
		}

		@Override
		public int getCityId() 
		{
		    return 0;
		}
    	};
    	myPosition.setAccuracy(10);
    }
    
    /**
     * Replaces myPosition with a Place at the fix, copying its accuracy. A null location leaves
     * myPosition unchanged and shows the settings prompt instead.
     */
    private void realLocation(Location location){
	if(location != null)
	{
	    myPosition = new Place(location.getLatitude(), location.getLongitude()) 
		{

		    private static final long serialVersionUID = 1L;

		    @Override
		    public Object requestPlaces(OnLocationsReceived locationReceiver) 
		    {
			return null;
		    }

		    @Override
		    public String getDestinationText() 
		    {
			return null;
		    }

		    @Override
		    public int getCityId() 
		    {
			return 0;
		    }
		};
	    myPosition.setAccuracy(location.getAccuracy());
	}
	else
	{
	    // The prompt is posted to the UI thread because location callbacks may arrive on another
	    // thread.
	    getActivity().runOnUiThread(new Runnable(){

		@Override
		public void run()
		{
		    progressDialog.dismiss();
		    progressDialog = null;
		    new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.location)
		    .setMessage(R.string.review_locations_settings)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener()
		    {
			public void onClick(DialogInterface dialog,int which) 
			{
			    // do nothing
			}
		    })
		    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() 
		    {	
			public void onClick(DialogInterface dialog,int which) 
			{
			    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			    // BaseMapFragment.onActivityResult requests the location again on the way back
			    // from settings.
			    startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
			}
		    })
		    .show();
		}
	    });
	}
    }
    
    @Override
    public void requestMyLocation()
    {
	// A new MyLocation is made on each call, so the cancel listeners set below stop only this
	// request's updates.
	myLocation = new MyLocation();
	if(progressDialog == null)
	{
	    progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setMessage(getResources().getString(R.string.loading_data));
	    progressDialog.show();
	}
	progressDialog.setOnCancelListener(new OnCancelListener()
	{

	    @Override
	    public void onCancel(DialogInterface dialog)
	    {
		myLocation.removeUpdates();
	    }
	});

	// Each fix first closes any open dialog. A doCalls fix seen before callDone is set requests
	// incidents. Every other fix only moves the own-position marker.
	LocationResult locationResult = new LocationResult(){
	    @Override
	    public void updateLocation(Location location, boolean doCalls)
	    {
		if (progressDialog != null)
		{
		    progressDialog.dismiss();
		    progressDialog = null;
		}
		// Holds only when doCalls is true and callDone is false. Example: callDone is false and a
		// doCalls fix arrives at a valid location, so incidents are requested and callDone becomes
		// true. The next doCalls fix then takes the else branch.
		if(doCalls && (!doCalls || !callDone))
		{
			if(doCalls && !callDone)
			{
			    // callDone is set before any request, so later doCalls updates fall to the else
			    // branch and incidents are requested only once. It also enables refresh(). No
			    // location makes no request, so the next fix still asks for the incidents.
			    callDone = location != null;
			    if (getActivity() != null)
			    {
				getActivity().runOnUiThread(new Runnable(){

				    @Override
				    public void run()
				    {
					
					// Opens the loading dialog for the incidents request. It cancels location
					// updates and closes the activity if dismissed.
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getResources().getString(R.string.loading_data));
					progressDialog.show();
					progressDialog.setOnCancelListener(new OnCancelListener()
					{

					    @Override
					    public void onCancel(DialogInterface dialog)
					    {
						myLocation.removeUpdates();
						getActivity().finish();
					    }
					});
				    }
				});
				// Runs on the callback's thread, before the posted dialog code may have run.
				// myPosition is set before it is read just below.
				realLocation(location);
				if (location != null)
				{
				    double latitude = myPosition.getLocation().getLatitude();
				    double longitude = myPosition.getLocation().getLongitude();

				    // Sends the new myPosition coordinates along with the fixed -1, -1 arguments.
				    // The result arrives in onIncidentsReceived.
				    ticket = ModelController.initInstance().getIncidents(EzMoveSocialMapTrafficFragment.this, latitude, longitude, -1, -1, Utils.isHighResolution(getActivity()));
				}
			    }
			}
		}
		else
		{
		    realLocation(location);
		    paintMyPosition();
		    // The camera follows the user only until incidents have been requested. After that,
		    // paintMapPoints controls framing.
		    if(!callDone)
		    {
			goToMyPosition();
		    }
		}
	    }
	};

	// A false return shows the location-off dialog, whose button opens the system location
	// settings.
	if(!myLocation.getLocation(getActivity(), this, locationResult))
	{
	    new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.location)
	    .setMessage(R.string.settings_location_off)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setNeutralButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() 
	    {
		public void onClick(DialogInterface dialog,int whichButton) 
		{
		    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);	
		}
	    })
	    .show();
	}
    }
    
    /**
     * Does nothing until callDone is set. After that it requests incidents again using the
     * myPosition from the last fix, not a new one.
     */
    public void refresh()
    {
	if(callDone)
	{
	    getActivity().runOnUiThread(new Runnable(){

		@Override
		public void run()
		{
		    progressDialog = new ProgressDialog(getActivity());
		    progressDialog.setMessage(getResources().getString(R.string.loading_data));
		    progressDialog.show();
		    progressDialog.setOnCancelListener(new OnCancelListener()
		    {
	
			@Override
			public void onCancel(DialogInterface dialog)
			{
			    myLocation.removeUpdates();
			    getActivity().finish();
			}
		    });
		}
	    });
		// Runs on the calling thread, while the dialog above is posted to the UI thread.
		double latitude = myPosition.getLocation().getLatitude();
		double longitude = myPosition.getLocation().getLongitude();

		ticket = ModelController.initInstance().getIncidents(EzMoveSocialMapTrafficFragment.this, latitude, longitude, -1, -1, Utils.isHighResolution(getActivity()));
        }
      }
    
    @Override
    public void onClick(View v)
    {
	super.onClick(v);
	// Shows the filters layout and hides the list. The filters button is hidden in onCreateView,
	// so this branch needs it made visible again.
	if(v.getId() == R.id.filters)
	{
		View filtersLayout = getView().findViewById(R.id.filters_layout);
		View listView = getView().findViewById(R.id.listview);
		hideShowLayouts(listView, filtersLayout, false ,false);
	}
	else if (v.getId() == R.id.new_incident)
	{
	    try
	    {
		// Null categories mean the reporting dialog cannot be filled, so a server error is shown
		// and the activity closes when it is dismissed.
		if(ModelController.getInstance().getCategories() != null)
		{
		    showDialog();
		}
		else
		{
		    com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
		    alert.setOnDismissListener(new OnDismissListener(){
		        @Override
		        public void onDismiss(DialogInterface dialog)
		        {
		    	getActivity().finish();
		    }});
		    alert.show();
		}
	    }
	    catch (ModelController.MyException e)
	    {
		Intent intent = new Intent(getActivity(), MainMenuActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	    }
	}
    }
    
    /**
     * Posts the redraw to the UI thread. mIncidents must be non-null by then, because addAll
     * throws on null.
     */
    public void paintMapPoints()
    {
	Activity ac = getActivity();
	if (ac != null)
	{
	    ac.runOnUiThread(new Runnable(){
	
		@Override
		public void run()
		{
		    // Clearing removes every marker, so the own-position marker is painted again before
		    // the incident pins.
		    mMap.clear();
		    List<GetOverlaysAndUrls> items = new ArrayList<GetOverlaysAndUrls>();
		    items.addAll(mIncidents);
		    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		    paintMyPosition();
		    // GetMapPins receives markerIds and bounds to fill, and the camera step below reads
		    // both.
		    new GetMapPins(items, getActivity(), mMap, R.drawable.default_pin, markerIds, bounds);
		    // With more than one marker the camera fits all of them with 50 px padding. Otherwise
		    // it zooms to level 16 on markerMyPos.
		    if(markerIds.size() > 1)
		    {
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
		    }
		    else
		    {
			CameraPosition MY_POSITION = new CameraPosition.Builder().target(markerMyPos.getPosition()).zoom(16).bearing(0).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(MY_POSITION), null);
		    }
		}
	    });
	}
    }
    
    @Override
    public void goToIncidentDetail(int id)
    {
	Intent i = new Intent(getActivity(), EzMoveSocialTrafficIncidentDetail.class);
	i.putExtra("incident", getIncidentById(id));
	startActivity(i);
    }

    /**
     * Linear scan that returns the first incident with this id, or null if none matches.
     * goToIncidentDetail then puts a null extra.
     */
    private Incident getIncidentById(int id)
    {
	Incident incident = null;
	for (Iterator<Incident> iterator = mIncidents.iterator(); iterator.hasNext();)
	{
	    incident = iterator.next();
	    if (incident.getId() == id)
		return incident;
	}
	return null;
    }
    
    @Override
    public void onIncidentsReceived(final List<Incident> incidents)
    {
	// A null list is treated as a failed request: the loading dialog closes and the server-error
	// alert closes the activity.
	if (incidents != null)
	{
	    if (getActivity() != null)
	    {
		getActivity().runOnUiThread(new Runnable(){
   
		    @Override
		    public void run()
		    {
			// Assigned on the UI thread. paintMapPoints then posts its own drawing Runnable.
			mIncidents = incidents;
			paintMapPoints();
		    }
		});
	    }
	}
	else
	{
	    if (getActivity() != null)
	    {
		getActivity().runOnUiThread(new Runnable(){
   
		    @Override
		    public void run()
		    {
			if (progressDialog != null)
			{
			    progressDialog.dismiss();
			    progressDialog = null;
			}
			com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
			alert.setOnDismissListener(new OnDismissListener(){
			    @Override
			    public void onDismiss(DialogInterface dialog)
			    {
				getActivity().finish();
			    }});
			alert.show();
		    }
		});
	    }
	}
    }

    /**
     * FiltersIncidentAdapter calls this to redraw from the current mIncidents.
     */
    @Override
    public void callPaintMapPoints()
    {
	paintMapPoints();
    }

    @Override
    public void onIncidentReported(boolean ok)
    {
	// A successful report closes the reporting dialog and starts a new location request. A failure
	// only shows an error dialog.
	if (ok)
	{
	    if (progressDialog != null)
	    {
		progressDialog.dismiss();
		progressDialog = null;
	    }
	    getActivity().runOnUiThread(new Runnable(){

		@Override
		public void run()
		{
		    requestMyLocation();
		}
	    });
	}
	else
	{
	    getActivity().runOnUiThread(new Runnable(){

		@Override
		public void run()
		{
		    new AlertDialog.Builder(getActivity())
		    .setTitle(getResources().getString(R.string.report_incident))
		    .setMessage(R.string.server_error)
		    .setNeutralButton(getResources().getString(R.string.ok), null)
		    .show();
		}
	    });
	}
    }
    
    /**
     * Gets a new location fix, then sends cat, subcat and the photo uri with that fix's
     * coordinates. The outcome arrives in onIncidentReported.
     */
    public void reportIncident(final int cat, final int subcat, final Uri uri)
    {
	progressDialog = new ProgressDialog(getActivity());
	progressDialog.setMessage(getResources().getString(R.string.reporting_incident));
	progressDialog.setOnCancelListener(new OnCancelListener()
	{
	    
	    @Override
	    public void onCancel(DialogInterface dialog)
	    {
		getActivity().finish();
	    }
	});
	progressDialog.show();

	// This local MyLocation hides the field of the same name, so cancel listeners that use the
	// field do not stop this request.
	MyLocation myLocation = new MyLocation();

	LocationResult locationResult = new LocationResult(){
	    // Kept per callback object, so each reportIncident call sends at most one report, whatever
	    // callDone holds.
	    private boolean reportSent = false;

	    @Override
	    public void updateLocation(Location location, boolean doCalls)
	    {
		if (progressDialog != null)
		{
		    progressDialog.dismiss();
		    progressDialog = null;
		}
		// This report is sent once, on its first doCalls update.
		if(doCalls && (!doCalls || !reportSent))
		{
			if(doCalls && !reportSent)
			{
			    reportSent = true;
			    
				// Updates the shared myPosition that the map and refresh use. A null fix sends no
				// report but still uses up reportSent.
				realLocation(location);
				if (location != null)
				{
				    double latitude = myPosition.getLocation().getLatitude();
				    double longitude = myPosition.getLocation().getLongitude();

					// The analytics event is logged just before the report request is sent, and
					// only when a fix was obtained.
					FlurryAgent.logEvent("MOVE_TRAFFIC_REPORT_ACTION");
					ticket = ModelController.initInstance().reportIncident(EzMoveSocialMapTrafficFragment.this, "", cat, subcat, latitude, longitude, uri, getActivity());
				}
			}
		}
		else
		{
		    realLocation(location);
		    paintMyPosition();
		}
	    }
	};
	
	// Same location-off handling as in requestMyLocation.
	if(!myLocation.getLocation(getActivity(), this, locationResult))
	{
	    new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.location)
	    .setMessage(R.string.settings_location_off)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setNeutralButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() 
	    {
		public void onClick(DialogInterface dialog,int whichButton) 
		{
		    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
		}
	    })
	    .show();
	}
    }

    @Override
    public void onCategoriesReceived(final boolean error)
    {
	// With no view, for example after the fragment is detached, the result is dropped and nothing
	// continues.
	if(getView() != null)
	{
	    getActivity().runOnUiThread(new Runnable(){
	
		@Override
		public void run()
		{
		    if(!error)
		    {
    			// Continues the startup sequence that requestBasicData began.
    			requestMyLocation();
		    }
		    else
		    {
			com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
			alert.setOnDismissListener(new OnDismissListener(){
			    @Override
			    public void onDismiss(DialogInterface dialog)
			    {
				getActivity().finish();
			    }});
			alert.show();
		    }
		}
	    });
	}
    }
}
