/*
 * Drives EzPark on a map activity that each test builds itself. startMap captures the intent the
 * menu button starts and builds it through an ActivityController, keeping controller, activity and
 * map in fields that every helper reads. leaveMap and backToMap play the lifecycle a full-screen
 * activity causes: pausing and stopping the map, then restarting it, delivering the result and
 * resuming it. A fix counts only after a location listener is registered and a second after the
 * last, which zonesAtTheFix and moveTo handle. Markers are read by title, with shows() as a
 * presence test.
 */
package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkGOActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkInfoActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkMapActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkSelectTravelActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkShowPhotoActivity;
import com.inqbarna.citypass.activities.preferences.EzParkSettingsActivity;
import com.inqbarna.citypass.activities.preferences.MainSettingsActivity;
import com.inqbarna.citypass.activities.preferences.OnStreetParkingSettingsActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.ezpark.EzParkMapFragment;
import com.inqbarna.citypass.model.CPCity;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.CPStreet;
import com.inqbarna.citypass.model.ParkingType;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/**
 * EzPark from the main menu: parking near me or a destination, filters, info, where's my car,
 * settings and trip settings, on the stand-in's made-up city.
 */
@Config(qualifiers = "xhdpi")
public class EzParkTest extends AppDriver {

	/** A point in the city's second town, Hilltop, 900 m from the centre. */
	private static final double HILL_LAT = 41.396, HILL_LNG = 2.1635;

	/**
	 * Set by startMap and read by the helpers below, so a test must open the map before using any
	 * of them.
	 */
	private ActivityController<EzparkMapActivity> controller;
	private EzparkMapActivity activity;
	private EzParkMapFragment map;

	/** From the main menu's EzPark button to the map showing what is around the city centre. */
	private void openMap(MainMenuActivity menu) {
		startMap(menu);
		zonesAtTheFix();
	}

	/** From the main menu's EzPark button to the map. */
	private void startMap(MainMenuActivity menu) {
		menu.findViewById(R.id.ezParkButton).performClick();
		// The intent is captured rather than started, so the map can be built under a controller
		// whose lifecycle the test drives.
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(EzparkMapActivity.class.getName(), started.getComponent().getClassName());
		controller = build(EzparkMapActivity.class, started);
		activity = controller.get();
		// The fragment holds the map whose markers every check reads.
		map = (EzParkMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ezparkmapfragment);
	}

	/** Gives the fix that the map asks for and waits for the zones around it. */
	private void zonesAtTheFix() {
		// A fix given before a listener is registered would reach no one.
		waitFor("a location request", () -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		fix(LAT, LNG);
		// Bell Tower Square is a zone near the centre, so its pin shows that the answer around the
		// fix has arrived.
		waitFor("the zones", () -> shows("Bell Tower Square"));
	}

	/** A later fix: the location client takes one a second at most. */
	private static void moveTo(double lat, double lng) {
		// Two seconds of clock come first, so the fix does not come too soon after the last.
		// idle() then runs the work the fix queues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		fix(lat, lng);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the map for the activity that it starts. */
	private <T extends Activity> T leaveMap(Class<T> type) {
		T next = next(activity, type);
		// Pause and stop are what the map goes through when a full-screen activity covers it.
		controller.pause().stop();
		return next;
	}

	/** Back on the map from a finished activity, with its result. */
	private void backToMap(Activity from) {
		assertTrue(from.isFinishing());
		// The order is restart, then result, then resume, so the result reaches the map before
		// onResume, as the framework orders it.
		controller.restart();
		shadowOf(activity).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		controller.resume();
		waitFor("the map", () -> true);
	}

	/** The map's markers as "title: snippet". */
	private List<String> markers() {
		List<String> shown = new ArrayList<String>();
		for (Marker m : map.mMap.getMarkers()) {
			// A marker without a snippet gives "title: null", and My position shows as "My
			// position: " because its snippet is empty.
			shown.add(m.getTitle() + ": " + m.getSnippet());
		}
		return shown;
	}

	private Marker marker(String title) {
		for (Marker m : map.mMap.getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		// Returns null when no marker has that title; of several with one title, the first wins.
		return null;
	}

	private boolean shows(String title) {
		return marker(title) != null;
	}

	/** Taps the entry of a preference screen that has the given title. */
	private static void tap(PreferenceActivity screen, String title) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The title goes through String.valueOf, so an untitled entry compares as "null"
			// instead of throwing.
			if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
				// The entry's view is created fresh by the adapter, and its index is passed as
				// both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("No " + title + " in " + screen);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// One event with equal down and event times, at x, y in the view's own coordinates.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void assertAt(double lat, double lng, LatLng position) {
		// A tolerance of 1e-5 degrees, about a metre, covers positions that went through a float.
		assertEquals(lat, position.latitude, 1e-5);
		assertEquals(lng, position.longitude, 1e-5);
	}

	@Test
	public void parkingNearMeShowsZonesAndParkingPOIsAroundTheFixAndReloadsWhereIAm() {
		openMap(startAppConfigured());
		List<String> shown = markers();
		// If the first check fails, the message lists every marker as title then snippet.
		assertTrue(shown.toString(), shown.contains("Bell Tower Square: 5 free places"));
		assertTrue(shown.contains("Station Lane: 3 free places"));
		assertTrue(shown.contains("Park and ride North: 37 free places"));
		assertTrue(shown.contains("Market garage: 54 free places"));
		assertTrue(shown.contains("My position: "));
		// Hilltop's places lie outside what the centre's fix loads.
		assertFalse(shows("Hill Street"));
		assertFalse(shows("Hilltop garage"));

		// After moving to the hill, the reload loads around the new fix. Hilltop's zones appear,
		// even one with no free place, and the centre's zones go.
		moveTo(HILL_LAT, HILL_LNG);
		shadowOf(activity).clickMenuItem(R.id.reload);
		waitFor("Hilltop's zones", () -> shows("Hill Street"));
		assertTrue(markers().contains("Olive Walk: 0 free places"));
		assertTrue(markers().contains("Hilltop garage: 120 free places"));
		assertFalse(shows("Bell Tower Square"));

		// The button centres the camera on the new fix at zoom 16.
		shadowOf(activity).clickMenuItem(R.id.go_to_myposition);
		assertAt(HILL_LAT, HILL_LNG, map.mMap.getCameraPosition().target);
		assertEquals(16, map.mMap.getCameraPosition().zoom, 0);
	}

	@Test
	public void theFilterBarHasAButtonPerShownParkingTypeThatHidesAndShowsItsZones() {
		openMap(startAppConfigured());
		activity.findViewById(R.id.filters).performClick();
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.listview);
		// The bar has one button per parking type shown on the map, three here.
		waitFor("the filter buttons", () -> bar.getChildCount() == 3);
		// The first button hides its type's zones. One Harbour Avenue stretch goes with them,
		// while the other stays, as does the loading bay.
		bar.getChildAt(0).findViewById(R.id.button).performClick();
		waitFor("blue zones hidden", () -> !shows("Bell Tower Square"));
		assertFalse(shows("Harbour Avenue 2-20"));
		assertTrue(shows("Harbour Avenue 40-60"));
		assertTrue(shows("Market loading bay"));
		// A hidden type's button is dimmed to alpha 128 of 255.
		assertEquals(128, ((ImageButton) bar.getChildAt(0).findViewById(R.id.button)).getDrawable().getAlpha());

		// Tapping again brings the zones back.
		bar.getChildAt(0).findViewById(R.id.button).performClick();
		waitFor("blue zones shown", () -> shows("Bell Tower Square"));
		assertTrue(shows("Harbour Avenue 2-20"));
	}

	/** In the destination screen: picks the city, types, taps the first place left and returns it. */
	private void chooseDestination(EzparkGOActivity go, int tab, int city, String typed, String number) {
		((TabHost) go.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// Tab 0 holds the addresses under the tag "adress" and tab 1 the public places under
		// "POIs". The wait covers the fragment being added after the switch.
		waitFor("the tab", () -> go.getSupportFragmentManager().findFragmentByTag(tab == 0 ? "adress" : "POIs") != null);
		View places = go.getSupportFragmentManager().findFragmentByTag(tab == 0 ? "adress" : "POIs").getView();
		ListView list = (ListView) places.findViewById(R.id.listView);
		// The list must have loaded before typing filters it.
		waitFor("the places", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		((EditText) places.findViewById(R.id.address_et)).setText("(" + typed);
		// With a "(" in front nothing matches, which shows that the typed text does filter the
		// list.
		assertEquals(0, list.getAdapter().getCount());
		((EditText) places.findViewById(R.id.address_et)).setText(typed);
		// The city is chosen by its position in the spinner. The screen's city id must follow the
		// selection before exactly one place may remain.
		Spinner cities = (Spinner) go.findViewById(R.id.city);
		cities.setSelection(city);
		waitFor("the city", () -> go.getCityId() == ((CPCity) cities.getSelectedItem()).getCityId());
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// A street takes a house number, typed into the dialog the pick opens; a public place
		// passes null.
		if (number != null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.number)).setText(number);
			dialog.findViewById(R.id.close).performClick();
		}
		// Go returns the choice to the activity that started this screen.
		places.findViewById(R.id.go_button).performClick();
	}

	@Test
	public void aStreetAndNumberOrAPublicPlaceChosenAsDestinationShowsTheParkingAroundIt() {
		openMap(startAppConfigured());
		activity.findViewById(R.id.actions).performClick();
		activity.findViewById(R.id.destination).performClick();
		EzparkGOActivity go = leaveMap(EzparkGOActivity.class);
		// Olive Walk 30 is chosen in the city at spinner position 2. The map must then show the
		// parking around it and the Destination pin at that address.
		chooseDestination(go, 0, 2, "olive", "30");
		backToMap(go);
		waitFor("parking around Olive Walk 30", () -> shows("Olive Walk"));
		assertTrue(shows("Hill Street"));
		assertFalse(shows("Bell Tower Square"));
		assertAt(41.396, 2.164, marker("Destination").getPosition());

		activity.findViewById(R.id.destination).performClick();
		go = leaveMap(EzparkGOActivity.class);
		// A public place in the city at position 1 replaces the first destination, and Olive
		// Walk's zone is no longer shown.
		chooseDestination(go, 1, 1, "sea", null);
		backToMap(go);
		waitFor("parking around the Museum of the Sea", () -> shows("Station Lane"));
		assertFalse(shows("Olive Walk"));
		assertAt(41.3876, 2.1745, marker("Destination").getPosition());
	}

	@Test
	public void aStreetListThatIsNotJsonShowsTheServerErrorAndClosesTheDestinations() {
		openMap(startAppConfigured());
		// The streets path answers an HTML page instead of JSON, and unhandle in finally brings
		// the normal answer back.
		String streets = "/CityService/JSON/2/GetStreets";
		// As a network's sign-in page answers in the service's place.
		server.handle(streets, exchange -> StandInServer.send(exchange, 200, "text/html",
				"<html><body>Sign in to the network</body></html>".getBytes("UTF-8")));
		try {
			activity.findViewById(R.id.actions).performClick();
			activity.findViewById(R.id.destination).performClick();
			EzparkGOActivity go = leaveMap(EzparkGOActivity.class);
			// The error dialog is recognised by its text view and must show the server_error
			// string. Its ok button must close the destination screen.
			waitFor("the server error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
			Dialog error = ShadowDialog.getLatestDialog();
			assertEquals(go.getString(R.string.server_error), ((TextView) error.findViewById(R.id.text)).getText().toString());
			error.findViewById(R.id.ok).performClick();
			waitFor("the destinations to close", go::isFinishing);
		} finally {
			server.unhandle(streets);
		}
	}

	@Test
	public void theInfoButtonListsTheParkingInfoImagesAndShowsTheOneTapped() {
		openMap(startAppConfigured());
		activity.findViewById(R.id.actions).performClick();
		activity.findViewById(R.id.info).performClick();
		EzparkInfoActivity info = next(activity, EzparkInfoActivity.class);
		ViewGroup rows = (ViewGroup) info.findViewById(R.id.info_layout);
		// There are four info rows. The last row's image opens the photo screen, which loads that
		// image's URL from the server into its web view.
		assertEquals(4, rows.getChildCount());
		assertEquals("Park and ride", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Parking garages", ((TextView) rows.getChildAt(3).findViewById(R.id.title)).getText().toString());
		rows.getChildAt(3).findViewById(R.id.image).performClick();
		EzparkShowPhotoActivity photo = next(info, EzparkShowPhotoActivity.class);
		assertEquals(server.url("/images/info_garage_2.png"), shadowOf((WebView) photo.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	@Test
	public void myCarIsStoredWhereIStandStaysThereAsIMoveAndCanBeWalkedToAndDeleted() {
		openMap(startAppConfigured());
		activity.findViewById(R.id.wheres_my_car).performClick();
		// The car is stored at the current fix, LAT, LNG.
		ShadowDialog.getLatestDialog().findViewById(R.id.remember_pass).performClick();
		assertAt(LAT, LNG, marker("My car").getPosition());

		// After moving and reloading, the car stays where it was stored, and its latitude is kept
		// in the MyCar preferences as a float. The 1e-5 tolerance is wider than a float's spacing
		// near 41, about 4e-6.
		moveTo(HILL_LAT, HILL_LNG);
		shadowOf(activity).clickMenuItem(R.id.reload);
		waitFor("Hilltop's zones", () -> shows("Hill Street"));
		assertAt(LAT, LNG, marker("My car").getPosition());
		SharedPreferences car = activity.getSharedPreferences("MyCar", Context.MODE_PRIVATE);
		assertEquals(LAT, car.getFloat("latitude", 0), 1e-5);

		map.mMap.clickInfoWindow(marker("My car"));
		ShadowDialog.getLatestDialog().findViewById(R.id.go_to_my_car).performClick();
		waitFor("the route", () -> !map.mMap.getPolylines().isEmpty());
		List<Polyline> route = map.mMap.getPolylines();
		assertAt(HILL_LAT, HILL_LNG, route.get(0).getPoints().get(0));
		// The last line's second point is the car's position.
		assertAt(LAT, LNG, route.get(route.size() - 1).getPoints().get(1));
		assertAt(LAT, LNG, marker("My car").getPosition());

		map.mMap.clickInfoWindow(marker("My car"));
		// Delete removes both the marker and the stored latitude.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertNull(marker("My car"));
		assertFalse(car.contains("latitude"));
	}

	@Test
	public void theStreetsAndPublicPlacesKeptOnDiskAnswerOnlyForTheCityAndTypeTheyHold() throws Exception {
		startAppConfigured();
		ModelController model = ModelController.initInstance();
		// Each list must be non-empty and hold only items of the city or type asked for. The
		// second request comes after the first list was written, so a kept list returned for the
		// wrong city or type would fail the per-item check.
		for (int city : new int[]{1, 2}) {
			AtomicReference<List<CPStreet>> streets = new AtomicReference<List<CPStreet>>();
			model.getStreets(streets::set, city);
			waitFor("the streets of city " + city, () -> streets.get() != null);
			assertFalse(streets.get().isEmpty());
			for (CPStreet street : streets.get()) assertEquals(city, street.getCityId());
			settle(); // the list is written to disk after its listener is told
		}
		for (int type : new int[]{4, 3}) {
			AtomicReference<List<CPPOI>> pois = new AtomicReference<List<CPPOI>>();
			model.getPOIs(pois::set, type);
			waitFor("the POIs of type " + type, () -> pois.get() != null);
			assertFalse(pois.get().isEmpty());
			for (CPPOI poi : pois.get()) assertEquals(type, poi.getType());
			settle();
		}
	}

	@Test
	public void settingsFromTheMainMenuLoadTheBasicDataAndChooseWhatTheMapShows() {
		MainMenuActivity menu = startAppConfigured();
		shadowOf(menu).clickMenuItem(R.id.settings_menu);
		MainSettingsActivity main = next(menu, MainSettingsActivity.class);
		// Opening the settings shows a dialog while the basic data loads, and it must close before
		// any entry is tapped.
		waitFor("the basic data", () -> !ShadowDialog.getLatestDialog().isShowing());
		tap(main, "EzPark");
		EzParkSettingsActivity ezpark = next(main, EzParkSettingsActivity.class);
		// The taps turn off Park and ride and, on the On-street parking screen they open, Loading
		// bay.
		tap(ezpark, "Park and ride");
		tap(ezpark, "On-street parking");
		OnStreetParkingSettingsActivity onStreet = next(ezpark, OnStreetParkingSettingsActivity.class);
		tap(onStreet, "Loading bay");

		// The map opened after these settings leaves out the loading bay and park and ride, and
		// its filter bar has two buttons.
		openMap(menu);
		assertFalse(shows("Market loading bay"));
		assertTrue(shows("Station Lane"));
		assertFalse(shows("Park and ride North"));
		assertTrue(shows("Market garage"));
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.listview);
		assertEquals(2, bar.getChildCount());
	}

	@Test
	public void theMapsSettingsTakeEffectOnReturnAndAutoRefreshFollowsMe() throws Exception {
		openMap(startAppConfigured());
		shadowOf(activity).clickMenuItem(R.id.settings_menu);
		EzParkSettingsActivity settings = leaveMap(EzParkSettingsActivity.class);
		// Garages are turned off and the auto refresh entry is tapped; back then closes the
		// settings.
		tap(settings, "Parking garage");
		tap(settings, activity.getString(R.string.autorefresh));
		settings.onBackPressed();
		backToMap(settings);
		// A fix after returning lets the map reload with the new settings.
		moveTo(LAT, LNG);
		waitFor("the garages gone", () -> !shows("Market garage"));
		assertTrue(shows("Park and ride North"));

		// The timer's first run, 20 s on, notes where I am; the next one sees I have moved.
		Thread.sleep(21000);
		moveTo(HILL_LAT, HILL_LNG);
		// The wait is on real time, not the looper's clock: up to 30 seconds, polling every 100
		// ms.
		long end = System.currentTimeMillis() + 30000;
		while (!shows("Hill Street") && System.currentTimeMillis() < end) {
			waitFor("a while", () -> true);
			Thread.sleep(100);
		}
		controller.pause();
		assertTrue(shows("Hill Street"));
	}

	@Test
	public void withLocationOffTheMapOffersTheSettingsAndShowsTheZonesOnceBackFromThem() {
		MainMenuActivity menu = startAppConfigured();
		locationOff();
		startMap(menu);
		// The prompt is recognised by its message, which must equal the settings_location_off
		// string.
		waitFor("the location prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& activity.getString(R.string.settings_location_off).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		locationOnFromThePrompt(activity, (AlertDialog) ShadowDialog.getLatestDialog());
		zonesAtTheFix();
	}

	@Test
	public void aDialogOverTheMapAndNoFixInTimeLeaveItWaitingForTheFix() throws Exception {
		startMap(startAppConfigured());
		waitFor("a location request", () -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		// A dialog activity covers part of the map: it pauses but does not stop.
		controller.pause().resume();
		noFixInTime();
		waitFor("the location alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& activity.getString(R.string.review_locations_settings).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the alert with its negative button must leave the map listening, so the fix
		// still brings the zones.
		zonesAtTheFix();
	}

	@Test
	public void aSecondVisitToTheMapsSettingsLeavesOneListenerAndShowsWhatItChose() {
		openMap(startAppConfigured());
		// There are two visits to the settings: the first unticks nothing, and the second unticks
		// park and ride and garages. Each return is followed by a fresh fix.
		for (String[] untick : new String[][] { {}, { "Park and ride", "Parking garage" } }) {
			shadowOf(activity).clickMenuItem(R.id.settings_menu);
			EzParkSettingsActivity settings = leaveMap(EzParkSettingsActivity.class);
			for (String type : untick) {
				tap(settings, type);
			}
			settings.onBackPressed();
			backToMap(settings);
			moveTo(LAT, LNG);
		}
		// Equal entries collapse in the set, so a size of 1 means every registered listener is the
		// same object.
		assertEquals(1, new HashSet<Object>(shadowOf(locationManager()).getLocationUpdateListeners()).size());
		waitFor("the zones without park and ride or garages", () -> !shows("Park and ride North") && !shows("Market garage") && shows("Bell Tower Square"));
		// Another fix, with its answers processed, must leave no dialog showing.
		moveTo(LAT, LNG);
		waitFor("the answers", () -> true);
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void tripSettingsReorderTheTypesAndTheirDestinationIsShownOnTheMap() {
		openMap(startAppConfigured());
		shadowOf(activity).clickMenuItem(R.id.select_travel);
		EzparkSelectTravelActivity trip = leaveMap(EzparkSelectTravelActivity.class);
		ListView types = (ListView) trip.findViewById(android.R.id.list);
		// There are three parking types, one row each.
		assertEquals(3, types.getChildCount());
		View first = types.getChildAt(0), last = types.getChildAt(2);
		// Down on the first row's centre, a second of clock, then move and up on the last row's
		// centre drag the first type to the end.
		touch(types, MotionEvent.ACTION_DOWN, 10, (first.getTop() + first.getBottom()) / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(types, MotionEvent.ACTION_MOVE, 10, (last.getTop() + last.getBottom()) / 2f);
		touch(types, MotionEvent.ACTION_UP, 10, (last.getTop() + last.getBottom()) / 2f);
		waitFor("the new order", () -> true);
		// The blue zone row was first, so after the drag it is third.
		assertEquals("Blue zone", ((TextView) types.getChildAt(2).findViewById(R.id.parkingTypeName)).getText().toString());
		View box = types.getChildAt(1).findViewById(R.id.check);
		// This is the tick box's centre in list coordinates: x from its left edge within the row,
		// and y from the row's top plus its own top. A tap there unticks the middle type.
		float boxX = box.getLeft() + box.getWidth() / 2f, boxY = types.getChildAt(1).getTop() + box.getTop() + box.getHeight() / 2f;
		touch(types, MotionEvent.ACTION_DOWN, boxX, boxY);
		touch(types, MotionEvent.ACTION_UP, boxX, boxY);
		waitFor("the tick", () -> true);
		// The model must now report that type as disabled.
		assertFalse(ModelController.initInstance().parkingTypeEnabled(((ParkingType) types.getAdapter().getItem(1)).getId()));

		trip.findViewById(R.id.select_destination_button).performClick();
		EzparkGOActivity place = next(trip, EzparkGOActivity.class);
		// The destination is a public place in the city at spinner position 2. Its result is
		// handed to the trip screen by hand, which then shows the place's name.
		chooseDestination(place, 1, 2, "park", null);
		shadowOf(trip).receiveResult(place.getIntent(), shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
		assertEquals("Hill Park", ((TextView) trip.findViewById(R.id.address)).getText().toString());
		// The settings button closes the trip screen. Back on the map, the parking around Hill
		// Park and the Destination pin at it must show.
		trip.findViewById(R.id.settings_menu).performClick();
		backToMap(trip);
		waitFor("parking around Hill Park", () -> shows("Olive Walk"));
		assertAt(41.3965, 2.1645, marker("Destination").getPosition());
	}
}
