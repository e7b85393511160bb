/*
 * Shows a Google map with the user's position, an accuracy circle, a saved car pin, POI pins and
 * route lines, and lets subclasses fill in the hook methods that are empty here (doTask, doCalls,
 * paintMapPoints, requestMyLocation, goToIncidentDetail). setupMapDone obtains the map and calls
 * setupMap, which creates markerIds, the shared table from marker id to MarkerTypeId that click
 * handling, pin painting and car handling all read and write. Route requests go through
 * ModelController.getItinerary with this fragment as listener; onItineraryReceived then paints
 * pins, indicators and coloured segments. onActivityResult sends results from launched screens
 * back into these painting and routing paths.
 */
package com.inqbarna.citypass.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.RouteIndicationsActivity;
import com.inqbarna.citypass.activities.ezmove.DetailLocationActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveItineraryActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkGOActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;
import com.inqbarna.citypass.interfaces.OnDialogCloseListener;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.Geolocation;
import com.inqbarna.citypass.model.Itinerary;
import com.inqbarna.citypass.model.LinePaths;
import com.inqbarna.citypass.model.MarkerTypeId;
import com.inqbarna.citypass.model.Place;
import com.inqbarna.citypass.model.TravelPoint;
import com.inqbarna.citypass.ui.NewIncidentDialog;
import com.inqbarna.citypass.utils.map.CustomInfoWindowAdapter;
import com.inqbarna.citypass.utils.map.GetMapPins;
import com.inqbarna.citypass.utils.map.MyLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for its own buttons, itinerary results, the incident dialog closing, and marker and info
 * window taps; the map listeners are only attached once setupMap has run.
 */
public class BaseMapFragment extends SherlockFragment implements View.OnClickListener, ModelController.OnItineraryReceived, OnDialogCloseListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

    public static final String MY_SAVED_LATITUDE = "savedLatitude";
    public static final String MY_SAVED_LONGITUDE = "savedLongitude";
    public static final String MY_SAVED_ACCURACY = "savedAccuracy";

    /**
     * Request codes matched in onActivityResult alongside MyLocation.RETURN_FROM_SETTINGS and
     * DetailLocationActivity.PAINT_ROUTE.
     */
    public static final int SELECT_TRAVEL = 0;
    public static final int SETTINGS = 7;
    protected ModelController modelController;
    protected ProgressDialog progressDialog;
    /**
     * Stays null until setupMapDone finds the child SupportMapFragment ready; any method that
     * paints or moves the camera needs it set.
     */
    public GoogleMap mMap;

    public MyLocation myLocation;

    // Variables para el coche
    public static final String PREFS_NAME = "MyCar";
    public LatLng myCarLocation;
    /**
     * Set to true once a successful itinerary has been painted in onItineraryReceived.
     */
    public boolean itinerary = false;
    /**
     * onResume passes its negation to myLocation.restoreUpdates.
     */
    public boolean callDone = false;

    public double myFakeLatitude = 43.702778;
    public double myFakeLongitude = 7.269167;

    /**
     * Key is the Maps marker id string; created in setupMap, so it is null until the map is ready.
     * onInfoWindowClick and onMarkerClick look every tapped marker up here, so each marker added
     * to the map must be registered.
     */
    public HashMap<String, MarkerTypeId> markerIds;
    public NewIncidentDialog mQuickAction;

    public List<CPPOI> locations_POIs;
    /**
     * Holds whatever getItinerary returned for the latest route request made by doItinerary or
     * goToMyCar.
     */
    public Object ticket;

    public Marker markerMyCar; // Marker por el coche
    public Marker markerMyPos; // Marker para la posicion en el MapPoints.

    public Place myPosition;

    public Place destination;

    public static final int OPTION_CENTER_POINT = 1;

    public static final int OPTION_POINT = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the go_to_myposition id is handled in onClick; the other two buttons reach the same
        // switch and do nothing there.
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        View buttonActions = view.findViewById(R.id.actions);
        buttonActions.setOnClickListener(this);

        ImageButton goToMyPosition = (ImageButton) view.findViewById(R.id.go_to_myposition);
        goToMyPosition.setOnClickListener(this);

        View payByPhone = view.findViewById(R.id.pay_by_phone);
        payByPhone.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in a constructor so the controller exists before any route request
        // or onItineraryReceived runs.
        modelController = ModelController.initInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (myLocation != null) {
            // Paired with removeUpdates in onPause, so location updates run only while the
            // fragment is resumed.
            myLocation.restoreUpdates(!callDone);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setupMap() {
        // A fresh table on each setup, handed to the info window adapter so it can read the type
        // of each marker it draws.
        markerIds = new HashMap<String, MarkerTypeId>();
        CustomInfoWindowAdapter ciwa = new CustomInfoWindowAdapter(getActivity(), markerIds);
        mMap.setInfoWindowAdapter(ciwa);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMarkerClickListener(this);
        // Rotation and tilt are disabled, which keeps the bearing-0 camera moves in goToMyPosition
        // and paintIndicators consistent with what the user sees.
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.703324, 7.266276), 14));
    }

    public void doTask() {

    }

    /**
     * Returns true when the map is already set or is available now; in that case setupMap runs but
     * doTask does not. Returns false when the map is not ready; then a retry is posted every 200
     * ms and doTask runs only after a retry succeeds.
     */
    public boolean setupMapDone() {
        boolean done = true;
        if (mMap == null) {
            mMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            if (mMap != null) {
                setupMap();
            }
            else {
                done = false;
                // The map is not ready yet: retry later
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Skips the retry once the fragment is detached, which also stops the
                        // retry chain.
                        if (BaseMapFragment.this.getActivity() != null) {
                            mMap = ((SupportMapFragment) BaseMapFragment.this.getChildFragmentManager().findFragmentById(R.id.map))
                                    .getMap();
                            if (mMap != null) {
                                BaseMapFragment.this.setupMap();
                                doTask();
                            }
                            else {
                                // mMap is still null here, so this call re-enters the null branch
                                // and posts another 200 ms retry.
                                setupMapDone();
                            }
                        }
                    }
                }, 200);
            }
        }
        return done;
    }

    /**
     * Requires markerMyPos, so paintMyPosition must have run first.
     */
    public void goToMyPosition() {
        // Zoom 16 and bearing 0 give a north-up close view; throws if markerMyPos or mMap is still
        // null.
        CameraPosition MY_POSITION = new CameraPosition.Builder().target(markerMyPos.getPosition()).zoom(16).bearing(0).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(MY_POSITION), null);
    }

    /**
     * The single accuracy circle; addCircle removes the previous one before drawing so only one is
     * ever shown.
     */
    private Polygon polygon;
    private void addCircle(LatLng latLng, double radius) {

        PolygonOptions options = new PolygonOptions();
        options.addAll(makeCircle(latLng, radius));

        if (polygon != null) {
            polygon.remove();
        }

        polygon = mMap.addPolygon(options
                .strokeColor(getResources().getColor(R.color.stroke_blue))
                .fillColor(getResources().getColor(R.color.trans_blue)).strokeWidth(1)
                .geodesic(true));
    }

    /**
     * Approximates a circle as a polygon by offsetting the centre by radius / EARTH_RADIUS radians
     * along sin and cos of t. The longitude offset is divided by cos(lat) because meridians
     * converge. For a 100 m radius the offset is about 1.57e-5 rad, about 0.0009 degrees of
     * latitude; at latitude 43.7 cos is about 0.723, so about 0.00124 degrees of longitude.
     */
    private ArrayList<LatLng> makeCircle(LatLng centre, double radius) {

        ArrayList<LatLng> points = new ArrayList<LatLng>();

        final double EARTH_RADIUS = 6378100.0;

        double lat = (Math.PI / 180) * centre.latitude;
        double lon = (Math.PI / 180) * centre.longitude;

        // Stepping t by 0.1 up to 2π yields 63 points (t = 0 to 6.2); the polygon closes by
        // joining the last point back to the first.
        for (double t = 0; t <=  2 * Math.PI; t += 0.1)
        {
            double latPoint = lat + (radius / EARTH_RADIUS) * Math.sin(t);
            double lonPoint = lon + (radius / EARTH_RADIUS) * Math.cos(t) / Math.cos(lat);

            // Converts radians back to degrees for LatLng.
            points.add(new LatLng((latPoint * (180 / Math.PI)), (lonPoint * (180 / Math.PI))));
        }

        return points;
    }

    public void paintMyPosition() {
        if (getActivity() != null) {
            // All marker and polygon changes happen on the UI thread, so this can be called from a
            // non-UI thread.
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    if (myPosition != null) {

                        double latitude = myPosition.getLocation().getLatitude();
                        double longitude = myPosition.getLocation().getLongitude();

                        // Only a marker already registered in markerIds is removed, keeping the
                        // map and the table in step.
                        if (markerMyPos != null && markerIds.containsKey(markerMyPos.getId())) {
                            markerMyPos.remove();
                            markerIds.remove(markerMyPos.getId());
                        }

                        markerMyPos = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                                .title(getResources().getString(R.string.my_position)).snippet("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.park_spot_pin)));

                        // Registered with id -1, a value goToParkingDetail and goToItineraryMap
                        // treat as "nothing to open".
                        markerIds.put(markerMyPos.getId(), new MarkerTypeId(MarkerTypeId.MarkerType.ParkingType, -1));

                        // The accuracy value is used as a radius in metres, matching makeCircle's
                        // metre-based earth radius.
                        addCircle(new LatLng(myPosition.getLocation().getLatitude(),
                                myPosition.getLocation().getLongitude()), myPosition.getAccuracy());

                    }
                }
            });
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_to_myposition:
                goToMyPosition();
                break;
        }
    }

    public void requestMyLocation() {

    }

    public void selectTravelClick() {
        Intent intent = new Intent(getActivity(), EzparkGOActivity.class);
        startActivityForResult(intent, SELECT_TRAVEL);
    }

    /**
     * Slides the view up from 60% of its own height below its final place to that place in 600 ms.
     */
    private Animation initAnimationAppear() {
        Animation animation_appear = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, // fromXDelta
                Animation.RELATIVE_TO_SELF, 0, // toXDelta
                Animation.RELATIVE_TO_SELF, 0.6f, // fromYDelta
                Animation.RELATIVE_TO_SELF, 0);

        animation_appear.setDuration(600);
        return animation_appear;
    }

    /**
     * The reverse of the appear animation: slides down by 60% of its own height in 600 ms.
     */
    private Animation initAnimationDisappear() {

        Animation animation_disappear = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, // fromXDelta
                Animation.RELATIVE_TO_SELF, 0, // toXDelta
                Animation.RELATIVE_TO_SELF, 0, // fromYDelta
                Animation.RELATIVE_TO_SELF, 0.6f);

        animation_disappear.setDuration(600);
        return animation_disappear;
    }

    /**
     * Expects the extras "endPoint" (a Geolocation), "mode" and "opt"; does nothing when data is
     * null. Needs myPosition with a location, since the route starts there. The result arrives
     * later through onItineraryReceived.
     */
    public void doItinerary(Intent data) {
        if (data != null) {
            Geolocation gl = (Geolocation) data.getSerializableExtra("endPoint");
            String mode = data.getStringExtra("mode");
            String opt = data.getStringExtra("opt");

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading_data));

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the loading dialog closes the whole host activity, not just the
                    // request.
                    getActivity().finish();
                }
            });
            progressDialog.show();

            double latitude = myPosition.getLocation().getLatitude();
            double longitude = myPosition.getLocation().getLongitude();
            ticket = modelController.getItinerary(this, mode,
                    latitude,
                    longitude,
                    gl.getLatitude(), gl.getLongitude(), opt, "kilometer", "end", null, 0L);
        }
    }

    /**
     * Same flow as doItinerary with fixed "walk" mode and "time" option, routing from myPosition
     * to gl.
     */
    public void goToMyCar(LatLng gl) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        progressDialog.show();

        double latitude = myPosition.getLocation().getLatitude();
        double longitude = myPosition.getLocation().getLongitude();
        ticket = modelController.getItinerary(this, "walk",
                latitude,
                longitude,
                gl.latitude, gl.longitude, "time", "kilometer", "end", null, 0L);
    }

    /**
     * Toggles the bottom panel: when it is visible it slides `all` down, expands the map at once
     * and hides `bottom` when the animation ends; otherwise it shows `bottom` at once, slides
     * `all` up and shrinks the map when the animation ends. isAction and isFilter choose which of
     * the other panels (filters or actions) is shown on hide and hidden on show.
     */
    public void hideShowLayouts(final View bottom, final View all, final boolean isAction, final boolean isFilter) {
        // Brought to front so the sliding panel draws over the map during the animation.
        all.bringToFront();
        if (bottom.getVisibility() == View.VISIBLE) {

            if (isAction) {
                getView().findViewById(R.id.filters).setVisibility(View.VISIBLE);
            }

            if (isFilter) {
                getView().findViewById(R.id.actions).setVisibility(View.VISIBLE);
            }

            Animation disappear = initAnimationDisappear();
            all.setAnimation(disappear);
            all.startAnimation(disappear);
            expandirMapa();
            disappear.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden only after the slide ends so the panel stays visible while it moves.
                    bottom.setVisibility(View.GONE);
                    // A 1 ms zero-offset animation replaces the finished slide, so the view is
                    // drawn at its normal place again.
                    Animation animation2 = new TranslateAnimation(0, 0, 0, 0);

                    animation2.setDuration(1);
                    all.startAnimation(animation2);
                }
            });
        }
        else {
            Animation appear = initAnimationAppear();
            all.setAnimation(appear);
            all.startAnimation(appear);
            bottom.setVisibility(View.VISIBLE);

            appear.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    contraerMapa();
                    if (isAction) {
                        if (getView().findViewById(R.id.filters).getVisibility() == View.VISIBLE) {
                            getView().findViewById(R.id.filters).setVisibility(View.GONE);
                        }
                    }

                    if (isFilter) {
                        if (getView().findViewById(R.id.actions).getVisibility() == View.VISIBLE) {
                            getView().findViewById(R.id.actions).setVisibility(View.GONE);
                        }
                    }
                    Animation animation2 = new TranslateAnimation(0, 0, 0, 0);

                    animation2.setDuration(1);
                }
            });
        }
    }

    /**
     * Adds a bottom margin of 45 dp, converted to pixels for the current screen, so the map is not
     * covered by the visible bottom panel; at density 2.0 this is 90 px.
     */
    private void contraerMapa() {
        View mv = getView().findViewById(R.id.map);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 45, getResources().getDisplayMetrics());
        lp.setMargins(0, 0, 0, value);
        mv.setLayoutParams(lp);
    }

    /**
     * Removes the bottom margin so the map fills the parent again.
     */
    private void expandirMapa() {
        View mv = getView().findViewById(R.id.map);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        mv.setLayoutParams(lp);
    }

    public void showDialog() {
        // Stored in mQuickAction so onDialogClosed can dismiss it; this fragment is passed as its
        // close listener.
        mQuickAction = new NewIncidentDialog(getActivity(), this);
        mQuickAction.getWindow().getAttributes().windowAnimations = R.style.Animations_PopDownMenu_Right;
        mQuickAction.show();
    }

    /**
     * Hace las llamadas.
     */
    public void doCalls(Intent data) {

    }

    /**
     * Linear search over locations_POIs that returns the first POI with a matching id, or null
     * when none matches; locations_POIs must be set first.
     */
    private CPPOI getPOIById(int id) {
        CPPOI poi = null;
        for (CPPOI cppoi : locations_POIs) {
            if (cppoi.getPOIId() == id) {
                poi = cppoi;
                break;
            }
        }
        return poi;
    }

    /**
     * Opens the POI detail screen for a result; that screen's PAINT_ROUTE result is routed to
     * doItinerary in onActivityResult. An id of -1 opens nothing.
     */
    public void goToParkingDetail(int id, String name) {
        if (id != -1) {
            Intent i = new Intent(getActivity(), DetailLocationActivity.class);
            i.putExtra("name", name);
            CPPOI poi = getPOIById(id);
            i.putExtra("POI", poi);
            startActivityForResult(i, DetailLocationActivity.PAINT_ROUTE);
        }
    }

    /**
     * Same id rule as goToParkingDetail, but opens the itinerary screen without waiting for a
     * result.
     */
    public void goToItineraryMap(int id, String name) {
        if (id != -1) {
            CPPOI poi = getPOIById(id);

            startActivity(EzMoveItineraryActivity.getCallingIntent(getActivity(), poi));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_TRAVEL:
                if (data != null) {
                    doCalls(data);
                }
                break;
            // No break here: a SETTINGS result repaints the map points with zoom and then also
            // runs requestMyLocation.
            case SETTINGS:
                paintMapPoints(true);
            case MyLocation.RETURN_FROM_SETTINGS: // Requestmylocation
                requestMyLocation();
                break;
            // data may be null here; doItinerary ignores that case.
            case DetailLocationActivity.PAINT_ROUTE:
                doItinerary(data);
                break;
        }
    }

    public void paintMapPoints(boolean zoom) {
    }


    // Puntos de indicación.
    private void paintIndicators() {
        // The camera fits all pins with 50 px padding only when more than one marker is
        // registered. Otherwise it centres on markerMyPos at zoom 16, which must exist.
        Itinerary it = modelController.getItinerary();
        List<TravelPoint> points = it.getTravelPoints();
        List<GetOverlaysAndUrls> items = new ArrayList<GetOverlaysAndUrls>();
        items.addAll(points);

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        new GetMapPins(items, getActivity(), mMap, R.drawable.logo, markerIds, bounds);

        if (markerIds.size() > 1) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
        }
        else {
            CameraPosition MY_POSITION = new CameraPosition.Builder().target(markerMyPos.getPosition()).zoom(16).bearing(0).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(MY_POSITION), null);
        }

    }

    /**
     * Paint route.
     */
    public void paintRoute() {
        Itinerary it = modelController.getItinerary();
        List<TravelPoint> points = it.getTravelPoints();
        List<GetOverlaysAndUrls> items = new ArrayList<GetOverlaysAndUrls>();
        items.addAll(points);
        new GetMapPins(items, getActivity(), mMap, R.drawable.logo, markerIds, new LatLngBounds.Builder());
        if (modelController.getItinerary().FileBaseURL == null) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.server_error).show();
        }
        else {
            List<LinePaths> mPoints = ModelController.initInstance().getItinerary().drawingPath;
            int sizePoints = mPoints.size();
            // A placeholder only; it is replaced before the first segment is drawn because drawing
            // starts at i = 1.
            LatLng l1 = new LatLng(0, 0);
            for (int i = 0; i < sizePoints; i++) {
                LinePaths path = mPoints.get(i);
                double lat = path.getLatitude();
                double lng = path.getLongitude();
                LatLng l2 = new LatLng(lat, lng);
                if (i > 0) {
                    PolylineOptions polylineOptions = new PolylineOptions().add(l1, l2).width(5)
                            .color(Color.parseColor(path.getColor())).geodesic(true);
                    mMap.addPolyline(polylineOptions);
                }
                l1 = l2;
            }
        }
    }

    @Override
    public void onItineraryReceived(boolean error) {
        // Returns early when the fragment has been detached or has no view, since the painting
        // below needs both.
        if (getActivity() == null || getView() == null) {
            return;
        }
        if (!error) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // Pins are repainted without zoom first so paintIndicators can then set the
                    // camera from the full markerIds table.
                    paintMapPoints(false);

                    paintIndicators();

                    itinerary = true;

                    if (modelController.getItinerary().FileBaseURL == null) {
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.server_error).show();
                    }
                    else {
                        // The same segment drawing as in paintRoute, without adding the
                        // travel-point pins again.
                        List<LinePaths> mPoints = ModelController.initInstance().getItinerary().drawingPath;
                        int sizePoints = mPoints.size();
                        LatLng l1 = new LatLng(0, 0);
                        for (int i = 0; i < sizePoints; i++) {
                            LinePaths path = mPoints.get(i);
                            double lat = path.getLatitude();
                            double lng = path.getLongitude();
                            LatLng l2 = new LatLng(lat, lng);
                            if (i > 0) {
                                PolylineOptions polylineOptions = new PolylineOptions().add(l1, l2).width(5)
                                        .color(Color.parseColor(path.getColor())).geodesic(true);
                                mMap.addPolyline(polylineOptions);
                            }
                            l1 = l2;
                        }
                    }
                }
            });
        }
        else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The error alert is shown only when a loading dialog was still open.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;

                        com.inqbarna.citypass.ui.AlertDialog alert = new com.inqbarna.citypass.ui.AlertDialog(getActivity(), R.string.server_error);
                        alert.show();
                    }
                }
            });
        }
    }

    @Override
    public void onDialogClosed(String value) {

        // Ignores the value; requires showDialog to have set mQuickAction.
        mQuickAction.dismiss();
    }

    /**
     * Removes the saved car coordinates from the "MyCar" preferences and the car pin from the map
     * and table; markerMyCar and markerIds must be set.
     */
    public void deleteCar() {
        getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove("latitude").commit();
        getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove("longitude").commit();
        myCarLocation = null;
        markerIds.remove(markerMyCar.getId());
        markerMyCar.remove();
    }

    /**
     * Saves the current position as the car location and pins it. The coordinates are stored as
     * floats, which keep about seven significant digits, roughly 1e-5 degrees at these magnitudes.
     * Does nothing when there is no position or location.
     */
    public void addMyCarPin(boolean zoom) {
        if (myPosition != null) {
            if (myPosition.getLocation() != null) {

                double latitude = myPosition.getLocation().getLatitude();
                double longitude = myPosition.getLocation().getLongitude();

                myCarLocation = new LatLng(latitude, longitude);

                SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("latitude", (float) latitude);
                editor.putFloat("longitude", (float) longitude);
                editor.commit();

                markerMyCar = mMap.addMarker(new MarkerOptions().position(myCarLocation)
                        .title(getResources().getString(R.string.my_car)).snippet("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mycar_pin_car)));

                // Registered as WhereIsMyCar so a tap on its info window opens the car options
                // dialog in onInfoWindowClick.
                markerIds.put(markerMyCar.getId(), new MarkerTypeId(MarkerTypeId.MarkerType.WhereIsMyCar, 1));

                if (zoom) {
                    // Zoom 18 is closer than the zoom 16 used for the user's position.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerMyCar.getPosition(), 18));
                }
            }
        }
    }

    public void goToIncidentDetail(final int id) {

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Dispatches on the marker's registered type: POIAutoAndVelo opens the itinerary screen,
        // POI opens the detail screen, WhereIsMyCar opens the car options dialog and Incident
        // calls goToIncidentDetail. Other types do nothing, and a marker missing from markerIds
        // throws.
        if (markerIds.get(marker.getId()).getType() == MarkerTypeId.MarkerType.POIAutoAndVelo) {
            goToItineraryMap(markerIds.get(marker.getId()).getId(), "");
        }
        else if (markerIds.get(marker.getId()).getType() == MarkerTypeId.MarkerType.POI) {
            goToParkingDetail((markerIds.get(marker.getId()).getId()), "");
        }
        else if (markerIds.get(marker.getId()).getType() == MarkerTypeId.MarkerType.WhereIsMyCar) {
            final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
            dialog.setContentView(R.layout.pop_up_wheres_my_car_options);
            dialog.findViewById(R.id.go_to_my_car).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Routes on foot from the current position to the saved car location.
                    goToMyCar(myCarLocation);
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteCar();
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else if (markerIds.get(marker.getId()).getType() == MarkerTypeId.MarkerType.Incident) {
            goToIncidentDetail(markerIds.get(marker.getId()).getId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (myLocation != null) {
            myLocation.removeUpdates();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
    public boolean onMarkerClick(Marker marker) {
        boolean done = false;
        // Returns true only for Indicator markers, which consumes the tap so the map shows no info
        // window; for others it returns false, so the default info window appears and its tap
        // reaches onInfoWindowClick.
        if (markerIds.get(marker.getId()).getType() == MarkerTypeId.MarkerType.Indicator) {
            Intent i = new Intent(getActivity(), RouteIndicationsActivity.class);
            startActivity(i);
            done = true;
        }
        return done;
    }
}
