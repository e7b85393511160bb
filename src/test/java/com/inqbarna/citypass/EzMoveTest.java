/*
 * Drives the EzMove screens from the main menu's button: the transport-type grid, each type's map
 * and info cards, the routing dialogs, detail screens and rental settings. Helpers turn the UI
 * into strings so that each check compares one whole text. texts() joins the visible TextViews a
 * line each, titles() sorts the marker titles, and route() lists the polylines' colours in drawing
 * order. mapOf() gives a fix and waits for pins before a test reads a map, and the clock moves
 * only when a test idles the main looper.
 */
package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.RouteIndicationsActivity;
import com.inqbarna.citypass.activities.ezmove.DetailLocationActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveBaseActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveInfoActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveItineraryActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveListActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveRentalMapFragmentActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficMapActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveTaxiActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkGOActivity;
import com.inqbarna.citypass.activities.preferences.RentalCarSettingsActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.model.EDI;
import com.inqbarna.citypass.model.FactoryEDIs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** EzMove, from the main menu's button, against the stand-in server; pins need a high density. */
@Config(qualifiers = "xhdpi")
public class EzMoveTest extends AppDriver {

	/**
	 * ARGB values expected at the centre pixel (24, 24) of a car-sharing station's pin and of the
	 * rental company's logo.
	 */
	private static final int CAR_SHARING_PIN = 0xFF8E24AA, SOL_RENT_LOGO = 0xFFF9A825;
	/**
	 * Each is a six-digit RGB hex with one trailing space, the form route() writes per polyline. A
	 * whole route is then a concatenation, such as WALK + WALK for two walking lines.
	 */
	private static final String WALK = "1E88E5 ", DRIVE = "D32F2F ", BUS = "43A047 ", SHARED_CAR = "AB47BC ", METRO = "00ACC1 ";

	/**
	 * Starts the configured app, taps EzMove and returns the list screen once its grid holds
	 * items.
	 */
	private static EzMoveListActivity ezMove() {
		MainMenuActivity menu = startAppConfigured();
		menu.findViewById(R.id.ezMoveButton).performClick();
		return grid(next(menu, EzMoveListActivity.class));
	}

	private static EzMoveListActivity grid(EzMoveListActivity list) {
		// The grid fills after the screen starts. Waiting for a first child keeps tap() and
		// texts() from reading an empty grid, also for screens built directly.
		waitFor("transport types", () -> ((GridView) list.findViewById(R.id.grid)).getChildCount() > 0);
		return list;
	}

	/** Taps the grid item with that title. */
	private static void tap(EzMoveListActivity list, String title) {
		GridView grid = (GridView) list.findViewById(R.id.grid);
		// A child matches only when its visible texts are exactly one line holding the title, so
		// an item showing a second text would not match. The child index is passed as the
		// position, which holds while the grid shows from its first item.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).equals(title + "\n")) {
				grid.performItemClick(grid.getChildAt(i), i, 0);
				return;
			}
		// The failure message lists the grid's texts, so a missing type shows what was there
		// instead.
		fail(title + " not in " + texts(grid));
	}

	/** The texts of the shown TextViews under v, one a line. */
	private static String texts(View v) {
		// An invisible or gone view adds nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE) return "";
		// A TextView, including its subclasses, adds its text and a newline, and its children, if
		// any, are not walked.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		// The loop condition checks for ViewGroup, so a plain View gives an empty string. For
		// example, a row with a shown title "Taxi" and a hidden subtitle gives "Taxi\n".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/** The TextView under v that shows text. */
	private static View shown(View v, String text) {
		// The search is depth first and returns the first TextView whose whole text equals text,
		// visible or not. It returns null when none matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static String items(ListView list) {
		StringBuilder s = new StringBuilder();
		// Items are read from the adapter through toString, so items outside the laid-out rows
		// count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(list.getAdapter().getItem(i)).append('\n');
		return s.toString();
	}

	private static void pick(ListView list, String item) {
		// The position is the item's line in items(); no view is passed, only that position.
		list.performItemClick(null, Arrays.asList(items(list).split("\n")).indexOf(item), 0);
	}

	/** The map fragment of a: gives a fix in the centre and waits for pins around it. */
	private static <T extends BaseMapFragment> T mapOf(Activity a, int id) {
		// The fix comes first so the fragment has a position to load pins around.
		fix(LAT, LNG);
		@SuppressWarnings("unchecked") T f = (T) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(id);
		// More than one marker is required, so a map showing only a single marker, such as My
		// position, is not yet ready.
		waitFor("pins", () -> f.mMap != null && f.mMap.getMarkers().size() > 1);
		return f;
	}

	/** The markers' titles in order, "*" after those showing a downloaded image. */
	private static String titles(GoogleMap map) {
		// Each marker gives its title, then "*;" when its icon has a bitmap or ";" otherwise.
		// Sorting makes the result independent of the order markers were added, e.g. "CarShare
		// Harbour*;CarShare Market*;My position;". An empty title gives "*;" or ";" alone, and
		// those sort first.
		String[] titles = new String[map.getMarkers().size()];
		for (int i = 0; i < titles.length; i++) {
			Marker m = map.getMarkers().get(i);
			titles[i] = m.getTitle() + (m.getIcon().getBitmap() == null ? ";" : "*;");
		}
		Arrays.sort(titles);
		return String.join("", titles);
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
		// The error lists every title, so a missing pin shows what the map had.
		throw new AssertionError(title + " not in " + titles(map));
	}

	/** The colours of the route's lines. */
	private static String route(GoogleMap map) {
		StringBuilder s = new StringBuilder();
		// The mask drops the alpha byte, and %06X pads to six upper-case hex digits. A colour
		// 0xFF1E88E5 therefore becomes "1E88E5 ", which equals WALK.
		for (Polyline p : map.getPolylines()) s.append(String.format("%06X ", p.getColor() & 0xFFFFFF));
		return s.toString();
	}

	/** Gives a fix up the hill, a second after the last, and waits for the map to show me there. */
	private static void upTheHill(BaseMapFragment f) {
		// The clock moves a second first, so the new fix does not come too soon after the last.
		later(1000);
		fix(41.3958, 2.1640);
		// Equality is exact: the marker must sit on the new coordinates, not merely near them.
		waitFor("me up the hill", () -> marker(f.mMap, "My position").getPosition().equals(new LatLng(41.3958, 2.1640)));
	}

	/** Lets ms pass on the clock (a location fix at most each second, Picasso's batches). */
	private static boolean later(int ms) {
		// idleFor runs every main-looper task due within ms. The true result lets it stand first
		// in a waitFor condition joined by &&, so each poll moves the clock on, as in the route
		// and logo waits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return true;
	}

	/** Sets the app's model, as a new process has it (null) or as it was. */
	private static void setModel(ModelController model) {
		try {
			// The field is static, so set takes null for the object. A missing field or refused
			// access surfaces as an AssertionError.
			Field instance = ModelController.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, model);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Dialog dialogAfter(Dialog before) {
		// With before null, any showing dialog passes, and since null != null is false, no dialog
		// at all simply means waiting. Otherwise the latest dialog must be a different one and
		// showing.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Hands the finished child's result to the activity that started it for a result. */
	private static void back(Activity caller, Activity child) {
		// The child must already be finishing. Its start intent, result code and result data reach
		// the caller's onActivityResult as the framework would deliver them.
		assertTrue(child.isFinishing());
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The destination button, the public places tab, the place named, go; then the routing dialogs. */
	private static Dialog destination(BaseMapFragment f, String name) {
		Activity base = f.getActivity();
		// Taps Destination on the map and waits for the first tab's streets. It then switches to
		// the public places tab, whose list may not exist yet, hence the null check.
		f.getView().findViewById(R.id.destination).performClick();
		EzparkGOActivity go = next(base, EzparkGOActivity.class);
		waitFor("streets", () -> ((ListView) go.findViewById(R.id.tab_1).findViewById(R.id.listView)).getAdapter() != null);
		((TabHost) go.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		View tab = go.findViewById(R.id.tab_2);
		waitFor("public places", () -> tab.findViewById(R.id.listView) != null && ((ListView) tab.findViewById(R.id.listView)).getAdapter() != null);
		// Places are listed with their area, so the pick needs the full line, e.g. "Museum of the
		// Sea (Riverside)".
		pick((ListView) tab.findViewById(R.id.listView), name + " (Riverside)");
		tab.findViewById(R.id.go_button).performClick();
		// The choice goes back to the map's activity, which then opens the first routing dialog,
		// returned here.
		back(base, go);
		return dialogAfter(null);
	}

	/** The travel mode and route option dialogs; the mode dialog is the last one shown that still shows. */
	private static void modeAndOption(int mode, int option) {
		// Waits for any showing dialog, then takes the last still-showing one in shown order as
		// the mode dialog. Its whole text is checked before the mode is tapped, and the option
		// dialog that follows must be a new one.
		waitFor("a dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
		Dialog modes = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((a, b) -> b).get();
		assertEquals("How do you want to go?\nBy car\nBy public transport\nOn foot\nPark & Ride\nClose\n", texts(modes.getWindow().getDecorView()));
		modes.findViewById(mode).performClick();
		dialogAfter(modes).findViewById(option).performClick();
	}

	@Test
	public void theGridShowsTheTransportTypesAndTrafficAndOpensTheirScreens() {
		EzMoveListActivity list = ezMove();
		assertEquals("Car sharing\nBike sharing\nPublic transport\nTaxi\nRental\nTraffic info\n", texts(list.findViewById(R.id.grid)));
		// opens[i] is the screen that tapping types[i] must start; Car sharing is left to the map
		// tests. Each getNextStartedActivity call takes the intent off the queue, so every round
		// sees only the intent from its own tap.
		Class<?>[] opens = { EzMoveBaseActivity.class, EzMoveBaseActivity.class, EzMoveInfoActivity.class, RentalCarSettingsActivity.class, EzMoveSocialTrafficMapActivity.class };
		String[] types = { "Bike sharing", "Public transport", "Taxi", "Rental", "Traffic info" };
		for (int i = 0; i < types.length; i++) {
			tap(list, types[i]);
			assertEquals(types[i], opens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void typesSwitchedOffLeaveTheGridAndRentalStaysWhileOneOfItsVehiclesIsOn() {
		// Both preferences are written with commit before the grid opens. With rental_car off,
		// Rental stays because motorbikes are still on, and Bike sharing is the only other type
		// that leaves.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("poi_type_2", false).putBoolean("rental_car", false).commit();
		assertEquals("Car sharing\nPublic transport\nTaxi\nRental\nTraffic info\n", texts(ezMove().findViewById(R.id.grid)));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rental_moto", false).commit();
		// With motorbikes off too, a freshly built list screen drops Rental. grid() waits for it
		// just as for a screen opened from the menu.
		EzMoveListActivity again = grid(Robolectric.buildActivity(EzMoveListActivity.class).setup().get());
		assertEquals("Car sharing\nPublic transport\nTaxi\nTraffic info\n", texts(again.findViewById(R.id.grid)));
	}

	@Test
	public void aTypesMapShowsItsPinsAroundMeReloadsWhereIAmAndGoesBackToMe() {
		EzMoveListActivity list = ezMove();
		tap(list, "Car sharing");
		EzMoveBaseActivity base = next(list, EzMoveBaseActivity.class);
		BaseMapFragment f = mapOf(base, R.id.ezmovekmapfragment);
		// Both stations near the centre show a downloaded image (the "*"), and the pin's centre
		// pixel must have the car-sharing colour.
		waitFor("the stations' pins", () -> titles(f.mMap).equals("CarShare Harbour*;CarShare Market*;My position;"));
		assertEquals(CAR_SHARING_PIN, marker(f.mMap, "CarShare Market").getIcon().getBitmap().getPixel(24, 24));

		// After moving up the hill, a reload must swap the centre's stations for the hilltop one.
		upTheHill(f);
		shadowOf(base).clickMenuItem(R.id.reload);
		waitFor("the station up the hill", () -> titles(f.mMap).equals("CarShare Hilltop*;My position;"));
		// The camera is moved away first, so the button's move back to the new fix can be seen.
		// The 1e-9 tolerance allows only rounding.
		f.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 12));
		f.getView().findViewById(R.id.go_to_myposition).performClick();
		assertEquals(41.3958, f.mMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(2.1640, f.mMap.getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void withLocationOffTheTaxiMapOffersTheSettingsAndLoadsOnceBackFromThem() {
		// Location is off before the taxi map opens, so its first dialog is the settings prompt.
		locationOff();
		EzMoveListActivity list = ezMove();
		tap(list, "Taxi");
		EzMoveInfoActivity info = next(list, EzMoveInfoActivity.class);
		shadowOf(info).clickMenuItem(R.id.show_map);
		EzMoveTaxiActivity taxi = next(info, EzMoveTaxiActivity.class);
		AlertDialog off = (AlertDialog) dialogAfter(null);
		assertEquals("Location is turned off. Turn it on in the settings?\n", texts(off.findViewById(android.R.id.message)));
		locationOnFromThePrompt(taxi, off);
		// Once location is on, the map must register for updates before mapOf gives the fix, or
		// the fix would reach no listener.
		waitFor("location updates", () -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		BaseMapFragment f = mapOf(taxi, R.id.ezmovekmapfragment);
		waitFor("the ranks", () -> titles(f.mMap).equals("My position;Taxi rank Bell Tower*;Taxi rank Harbour*;"));
	}

	@Test
	public void aTypesInfoShowsItsCards() {
		EzMoveListActivity list = ezMove();
		tap(list, "Taxi");
		EzMoveInfoActivity info = next(list, EzMoveInfoActivity.class);
		assertEquals("Info Taxi", info.getSupportActionBar().getTitle());
		String cards = texts(info.findViewById(R.id.info));
		// contains allows other cards around the phone and fares ones.
		assertTrue(cards, cards.contains("Phone\n93 300 11 22\n93 300 33 44\nFares\nMinimum fare 2.10 EUR\n1.10 EUR per km\n"));
	}

	@Test
	public void aDescriptionKeepsItsTextWhenTheImageOfItsNameHasNoValue() throws Exception {
		// org.json accepts the unquoted keys and single quotes. Two entries share the name Fares.
		// The second, of type 4 with an empty value array, must not replace the first, so one card
		// keeps the text value.
		List<EDI> cards = FactoryEDIs.createEDIs(new JSONObject("{EnhInfo:["
				+ "{Name:'Fares',EDIType:2,desc:'',value:['Minimum fare 2.10 EUR'],EDIName:'Fares',subInfo:null},"
				+ "{Name:'Fares',EDIType:4,desc:'FaresHR',value:[],EDIName:'Fares',subInfo:null}]}"));
		assertEquals(1, cards.size());
		assertEquals(Arrays.asList("Minimum fare 2.10 EUR"), cards.get(0).getValues());
	}

	@Test
	public void aRouteToADestinationAsksWhatTheTypesRoutingNeedsAndListsItsSteps() {
		EzMoveListActivity list = ezMove();
		tap(list, "Car sharing");
		BaseMapFragment f = mapOf(next(list, EzMoveBaseActivity.class), R.id.ezmovekmapfragment);
		// For car sharing, the first routing dialog asks for the vehicle, then a number dialog
		// asks for the hours.
		Dialog vehicle = destination(f, "Museum of the Sea");
		ListView options = vehicle.findViewById(R.id.listOptions);
		assertEquals("Small car\nVan\n", items(options));
		pick(options, "Van");
		Dialog hours = dialogAfter(vehicle);
		assertEquals("Hours\n", texts(hours.findViewById(R.id.title)));
		((EditText) hours.findViewById(R.id.number)).setText("2");
		hours.findViewById(R.id.close).performClick();

		// The route has four lines: a walk to the car, two shared-car legs and a walk at the end.
		waitFor("the route", () -> route(f.mMap).equals(WALK + SHARED_CAR + SHARED_CAR + WALK));
		// Step pins have empty titles, so they sort first in titles() as five "*;" entries, each
		// with an icon bitmap. Tapping the first empty-titled marker opens the step list.
		waitFor("its pins", () -> titles(f.mMap).startsWith("*;*;*;*;*;"));
		f.mMap.clickMarker(marker(f.mMap, ""));
		RouteIndicationsActivity steps = next(f.getActivity(), RouteIndicationsActivity.class);
		String shown = texts(steps.findViewById(R.id.indications_list));
		// Each step shows its instruction, then its distance and time, e.g. "75 m /58 s".
		assertTrue(shown, shown.contains("Head east and walk 75 m\n75 m /58 s\nHead east and drive the shared car 300 m\n300 m /36 s\n"
				+ "Turn right and drive the shared car 213 m\n213 m /26 s\nHead south and walk 53 m\n53 m /41 s\n"));
	}

	@Test
	public void eachPublicTransportChoiceReachesTheServer() {
		EzMoveListActivity list = ezMove();
		tap(list, "Public transport");
		BaseMapFragment f = mapOf(next(list, EzMoveBaseActivity.class), R.id.ezmovekmapfragment);
		ListView options = destination(f, "Museum of the Sea").findViewById(R.id.listOptions);
		// Public transport asks for a route option instead of a vehicle and hours.
		assertEquals("Fastest\nFewer changes\n", items(options));
		pick(options, "Fastest");
		// Fastest comes back as metro legs between two walks.
		waitFor("the route by metro", () -> route(f.mMap).equals(WALK + METRO + METRO + WALK));
		// The stand-in's route with the fewest changes is one bus all the way; an option it does not know gets the default route.
		pick((ListView) destination(f, "Museum of the Sea").findViewById(R.id.listOptions), "Fewer changes");
		// The pattern allows one or more bus-coloured lines and nothing else.
		waitFor("the route by one bus", () -> route(f.mMap).matches("(" + BUS + ")+"));
	}

	@Test
	public void aSharingStationsInfoWindowLeadsToARouteThere() {
		EzMoveListActivity list = ezMove();
		tap(list, "Car sharing");
		EzMoveBaseActivity base = next(list, EzMoveBaseActivity.class);
		BaseMapFragment f = mapOf(base, R.id.ezmovekmapfragment);
		Marker station = marker(f.mMap, "CarShare Harbour");
		f.mMap.clickMarker(station);
		// The info window shows name, availability, address and phone, each label followed by its
		// value on the next line.
		assertEquals("CarShare Harbour\nAvailable\n3\nAddress\nHarbour Avenue 24\nPhone\n93 310 10 10\n", texts(f.mMap.getInfoWindow()));
		f.mMap.clickInfoWindow(station);
		EzMoveItineraryActivity itinerary = next(base, EzMoveItineraryActivity.class);
		// A fresh fix is given for the itinerary screen, which starts the route from my position.
		fix(LAT, LNG);
		modeAndOption(R.id.walk, R.id.shortest);
		GoogleMap map = ((BaseMapFragment) itinerary.getSupportFragmentManager().getFragments().get(0)).mMap;
		waitFor("the route", () -> route(map).equals(WALK + WALK));
		// The second line reaches the station: its second point equals the pin's position.
		assertEquals(station.getPosition(), map.getPolylines().get(1).getPoints().get(1));
	}

	@Test
	public void aRouteWithNoFixInTimeStartsAtTheFixAfterIt() throws Exception {
		EzMoveListActivity list = ezMove();
		tap(list, "Car sharing");
		EzMoveBaseActivity base = next(list, EzMoveBaseActivity.class);
		// mapOf is called twice, and each call gives the fix again and waits for pins before the
		// info window is tapped.
		mapOf(base, R.id.ezmovekmapfragment).mMap.clickInfoWindow(marker(mapOf(base, R.id.ezmovekmapfragment).mMap, "CarShare Harbour"));
		EzMoveItineraryActivity itinerary = next(base, EzMoveItineraryActivity.class);
		modeAndOption(R.id.walk, R.id.shortest);
		// The fix is given only after noFixInTime, so the route must still start once it arrives.
		noFixInTime();
		fix(LAT, LNG);
		GoogleMap map = ((BaseMapFragment) itinerary.getSupportFragmentManager().getFragments().get(0)).mMap;
		// later(500) in the condition moves the clock half a second per poll, so timed retries get
		// to run.
		waitFor("the route", () -> later(500) && route(map).equals(WALK + WALK));
	}

	@Test
	public void withLocationOffTheRouteToAStationStartsOnceBackFromTheSettings() {
		EzMoveListActivity list = ezMove();
		tap(list, "Car sharing");
		EzMoveBaseActivity base = next(list, EzMoveBaseActivity.class);
		BaseMapFragment f = mapOf(base, R.id.ezmovekmapfragment);
		// Location is switched off after the map has loaded, so it is the itinerary screen that
		// prompts.
		locationOff();
		f.mMap.clickInfoWindow(marker(f.mMap, "CarShare Harbour"));
		EzMoveItineraryActivity itinerary = next(base, EzMoveItineraryActivity.class);
		// The latest dialog is taken to be that prompt.
		locationOnFromThePrompt(itinerary, (AlertDialog) ShadowDialog.getLatestDialog());
		modeAndOption(R.id.walk, R.id.shortest);
		fix(LAT, LNG);
		GoogleMap map = ((BaseMapFragment) itinerary.getSupportFragmentManager().getFragments().get(0)).mMap;
		waitFor("the route", () -> later(500) && route(map).equals(WALK + WALK));
	}

	@Test
	public void aRouteWaitingForMyPositionWaitsNoLongerThanItsScreen() {
		EzMoveListActivity list = ezMove();
		tap(list, "Car sharing");
		EzMoveBaseActivity base = next(list, EzMoveBaseActivity.class);
		BaseMapFragment f = mapOf(base, R.id.ezmovekmapfragment);
		locationOff();
		f.mMap.clickInfoWindow(marker(f.mMap, "CarShare Harbour"));
		// The itinerary is built through a controller, so the test can take it through pause, stop
		// and destroy itself.
		ActivityController<EzMoveItineraryActivity> itinerary = build(EzMoveItineraryActivity.class, shadowOf(base).getNextStartedActivity());
		ShadowDialog.getLatestDialog().cancel();   // the location-off prompt, turned down
		modeAndOption(R.id.walk, R.id.shortest);
		// The screen is destroyed while still without a position, and the two seconds that follow
		// would run any timed task it left.
		itinerary.pause().stop().destroy();
		later(2000);
		// Nothing is left to run: the half-second look for my position ended with the screen.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void aPoisDetailShowsItsCardsActsOnThemAndItsAddressDrawsARouteThere() {
		EzMoveListActivity list = ezMove();
		tap(list, "Rental");
		RentalCarSettingsActivity settings = next(list, RentalCarSettingsActivity.class);
		shadowOf(settings).clickMenuItem(R.id.show_map);
		EzMoveRentalMapFragmentActivity rentals = next(settings, EzMoveRentalMapFragmentActivity.class);
		BaseMapFragment f = mapOf(rentals, R.id.ezmoverentalmapfragment);
		f.mMap.clickInfoWindow(marker(f.mMap, "Sol Rent"));
		DetailLocationActivity detail = next(rentals, DetailLocationActivity.class);
		View screen = detail.getWindow().getDecorView();
		// The whole content text is checked: the name first, then each label line followed by its
		// value.
		assertEquals("Sol Rent\nAddress\nBell Tower Square 9\nPhone\n+34 93 340 40 40\nE-mail\ninfo@solrent.example\nWeb\nhttp://solrent.example\nDescription\nCars from 9 EUR/hour.\n", texts(screen.findViewById(android.R.id.content)));
		ImageView logo = (ImageView) detail.findViewById(R.id.logo);
		// later(200) per poll lets the image loader's timed work run until the logo's centre pixel
		// has the expected colour.
		waitFor("the logo", () -> later(200) && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(24, 24) == SOL_RENT_LOGO);

		// The phone tap asks for confirmation first, and only its positive button places the call.
		shown(screen, "+34 93 340 40 40").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the call", () -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent call = shadowOf(detail).getNextStartedActivity();
		// The call keeps the number as shown, spaces included, after tel:.
		assertEquals(Intent.ACTION_CALL + " tel:+34 93 340 40 40", call.getAction() + " " + call.getDataString());
		shown(screen, "info@solrent.example").performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, and the
		// address is its first recipient.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@solrent.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shown(screen, "http://solrent.example").performClick();
		// The web address is started as the intent's data.
		assertEquals("http://solrent.example", shadowOf(detail).getNextStartedActivity().getDataString());

		Dialog before = ShadowDialog.getLatestDialog();
		shown(screen, "Bell Tower Square 9").performClick();
		// Tapping the address opens a dialog before the mode dialog, and modeAndOption then
		// chooses ride and fastest.
		dialogAfter(before);
		modeAndOption(R.id.ride, R.id.fastest);
		// The detail screen's result goes back to the rental map, which draws the route: a drive,
		// two bus lines and a walk.
		back(rentals, detail);
		waitFor("the route", () -> route(f.mMap).equals(DRIVE + BUS + BUS + WALK));
	}

	@Test
	public void theTaxiMapFromTheTaxiInfoShowsTheRanksAroundMeAndReloads() {
		EzMoveListActivity list = ezMove();
		tap(list, "Taxi");
		EzMoveInfoActivity info = next(list, EzMoveInfoActivity.class);
		shadowOf(info).clickMenuItem(R.id.show_map);
		EzMoveTaxiActivity taxi = next(info, EzMoveTaxiActivity.class);
		BaseMapFragment f = mapOf(taxi, R.id.ezmovekmapfragment);
		waitFor("the ranks", () -> titles(f.mMap).equals("My position;Taxi rank Bell Tower*;Taxi rank Harbour*;"));
		f.mMap.clickInfoWindow(marker(f.mMap, "Taxi rank Harbour"));
		DetailLocationActivity rank = next(taxi, DetailLocationActivity.class);
		assertEquals("Taxi rank Harbour\n", texts(rank.findViewById(R.id.name)));
		// Brought back in a new process, before the app has loaded its types: to the main menu.
		ModelController model = ModelController.initInstance();
		// The model is saved before clearing it, so finally can put it back for the rest of the
		// test.
		try {
			setModel(null);
			// Built from the detail screen's own intent with no model, the screen must send the
			// user to the main menu.
			DetailLocationActivity restored = Robolectric.buildActivity(DetailLocationActivity.class, rank.getIntent()).setup().get();
			assertEquals(MainMenuActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
		} finally {
			setModel(model);
		}
		upTheHill(f);
		shadowOf(taxi).clickMenuItem(R.id.reload);
		// There is no rank up the hill, so after the reload only My position is left.
		waitFor("no rank up the hill", () -> titles(f.mMap).equals("My position;"));
	}

	@Test
	public void rentalSettingsOfferEachCompanyAndVehicleAndTheMapShowsWhatTheyAllow() {
		EzMoveListActivity list = ezMove();
		tap(list, "Rental");
		RentalCarSettingsActivity settings = next(list, RentalCarSettingsActivity.class);
		ListView prefs = settings.getListView();
		// The preference list's items as text; the two picks toggle one vehicle and one company.
		assertEquals("Vehicles\nCars\nMotorbikes\nRental companies\nSol Rent\nMoto Lloguer\nUrban Wheels\n", items(prefs));
		pick(prefs, "Cars");
		pick(prefs, "Moto Lloguer");
		shadowOf(settings).clickMenuItem(R.id.show_map);
		BaseMapFragment f = mapOf(next(settings, EzMoveRentalMapFragmentActivity.class), R.id.ezmoverentalmapfragment);
		// With those toggled, only one rental pin is left beside My position.
		waitFor("the rentals allowed", () -> titles(f.mMap).equals("My position;Urban Wheels*;"));
	}
}
