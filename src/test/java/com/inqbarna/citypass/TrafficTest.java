/*
 * Drives the EzMove social traffic screens end to end under Robolectric: each test reaches the
 * incidents map from the main menu, then checks pins, category filters, the incident detail
 * screen, the category lists and incident reports against what the server returns. Markers are
 * found by title and snippet, icons are told apart by their centre pixel, and list rows are built
 * through their adapters as the list would draw them. Reports are checked on both sides: the flow
 * through the type dialogs, then the incident read back from the server at the reported point. A
 * per-test default uncaught-exception handler records any crash on another thread so the test
 * fails after it.
 */
package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveListActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficIncidentDetail;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficListActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficListIncidentsActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficMapActivity;
import com.inqbarna.citypass.adapters.FiltersIncidentAdapter;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.ezmove.EzMoveSocialMapTrafficFragment;
import com.inqbarna.citypass.model.Category;
import com.inqbarna.citypass.model.POIType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInServer;

public class TrafficTest extends AppDriver {

	/** Centre colours of the stand-in's pins and icons (stubs/server/data/traffic). */
	private static final int JAM = 0xffb71c1c, SLOW = 0xffff7043, CLOSED = 0xff6a1b9a, ACCIDENT = 0xfffb8c00,
			MINOR = 0xffffca28, LANE = 0xff9e9d24, PAVEMENT = 0xff827717, OBJECT = 0xff0d47a1, FLOOD = 0xff00acc1,
			JAM_PHOTO = 0xff8d6e63;

	/**
	 * Set by openMap; every helper that reads markers or the map needs openMap to have run first.
	 */
	private EzMoveSocialTrafficMapActivity map;
	private EzMoveSocialMapTrafficFragment fragment;
	/** What would end the app on a device: an exception that no thread caught. */
	private Throwable crash;
	/**
	 * The default handler in place before the test, kept so it can be put back afterwards.
	 */
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void catchCrashes() {
		handler = Thread.getDefaultUncaughtExceptionHandler();
		// JUnit only sees exceptions thrown on the test thread; this records the latest one thrown
		// on any other thread, which would otherwise go unnoticed.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
	}

	@After
	public void noThreadCrashed() {
		// Restored before the assertion, so a failing test does not leave its handler installed
		// for later tests.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull("uncaught " + crash, crash);
	}

	/** From the main menu through the EzMove grid's traffic entry to the map, with my position at the centre. */
	private void openMap() {
		MainMenuActivity menu = startAppConfigured();
		fix(LAT, LNG);
		menu.findViewById(R.id.ezMoveButton).performClick();
		EzMoveListActivity list = next(menu, EzMoveListActivity.class);
		GridView grid = (GridView) list.findViewById(R.id.grid);
		waitFor("the EzMove grid", () -> grid.getAdapter() != null);
		// The traffic entry is the first grid item whose POIType id is -1; its position, not its
		// id, is what the click below needs.
		int traffic = 0;
		while (((POIType) grid.getAdapter().getItem(traffic)).getId() != -1) {
			traffic++;
		}
		// A null view is passed because only the position is used to pick the entry.
		grid.performItemClick(null, traffic, 0);
		map = next(list, EzMoveSocialTrafficMapActivity.class);
		fragment = (EzMoveSocialMapTrafficFragment) map.getSupportFragmentManager().findFragmentById(R.id.social_traffic);
		// The position is fixed again on every poll, and the wait ends only once the jam marker
		// exists with its icon loaded.
		waitFor("the incidents", () -> {
			fix(LAT, LNG);
			return marker("Traffic", "Traffic jam") != null;
		});
	}

	/** The map's marker with this title and snippet once its pin has arrived, else null. */
	private Marker marker(String title, String snippet) {
		// A marker whose icon bitmap is still null counts as absent, so waits keep polling until
		// the pin image has arrived.
		for (Marker m : fragment.mMap.getMarkers()) {
			if (m.getTitle().equals(title) && m.getSnippet().equals(snippet) && m.getIcon().getBitmap() != null) {
				return m;
			}
		}
		return null;
	}

	private static int colour(Bitmap b) {
		// For a 48x48 pin this reads pixel (24, 24); the colour constants above are compared
		// against exactly this point.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static int colour(ImageView v) {
		Drawable d = v.getDrawable();
		// Any other drawable yields 0, which matches no colour constant since they all have full
		// alpha, so a wait on it keeps polling.
		return d instanceof BitmapDrawable ? colour(((BitmapDrawable) d).getBitmap()) : 0;
	}

	/** Waits with the clock running: Picasso hands its images over in timed batches. */
	private static void waitForPicasso(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			// Sleeping 50 ms per poll moves the clock forward so the timed batches get delivered.
			SystemClock.sleep(50);
			return condition.getAsBoolean();
		});
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The row at position as the list draws it. */
	private static View row(AdapterView<?> list, int position) {
		// A null convertView makes the adapter build a fresh row on each call, so the row reflects
		// the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(AdapterView<?> list, int position) {
		// The built row is passed as the clicked view so click listeners that read the view see a
		// real row.
		list.performItemClick(row(list, position), position, 0);
	}

	/** Opens the info window of the incident's pin and taps it. */
	private EzMoveSocialTrafficIncidentDetail detail(String title, String snippet) {
		Marker m = marker(title, snippet);
		fragment.mMap.clickMarker(m);
		// The info window must show the title and the go button before it is tapped, otherwise the
		// detail screen would open through a window that never rendered.
		assertEquals(title, text(fragment.mMap.getInfoWindow(), R.id.title));
		assertEquals(View.VISIBLE, fragment.mMap.getInfoWindow().findViewById(R.id.go).getVisibility());
		fragment.mMap.clickInfoWindow(m);
		return next(map, EzMoveSocialTrafficIncidentDetail.class);
	}

	@Test
	public void theMapShowsTheIncidentsWithTheirPinsAndGoesBackToMyPosition() {
		openMap();
		// shown and pins are parallel: pins[i] is the expected centre colour of shown[i]; the
		// accident with an empty snippet uses the category colour ACCIDENT rather than MINOR.
		String[][] shown = { { "Traffic", "Traffic jam" }, { "Traffic", "Slow traffic" }, { "Traffic", "Road closed" },
				{ "Accident", "Minor accident" }, { "Accident", "" }, { "Roadworks", "Lane closed" },
				{ "Roadworks", "Pavement works" }, { "Hazard", "Object on the road" }, { "Hazard", "Flooding" } };
		int[] pins = { JAM, SLOW, CLOSED, MINOR, ACCIDENT, LANE, PAVEMENT, OBJECT, FLOOD };
		waitFor("every pin", () -> {
			for (String[] s : shown) {
				if (marker(s[0], s[1]) == null) {
					return false;
				}
			}
			return true;
		});
		for (int i = 0; i < shown.length; i++) {
			// The snippet labels the assertion so a failure names the pin.
			assertEquals(shown[i][1], pins[i], colour(marker(shown[i][0], shown[i][1]).getIcon().getBitmap()));
		}
		assertEquals(new LatLng(41.3881, 2.1690), marker("Traffic", "Traffic jam").getPosition());

		// Selecting a marker moves the camera off my position, which the next assertion proves
		// before the menu item is expected to move it back.
		fragment.mMap.clickMarker(marker("Hazard", "Flooding"));
		assertFalse(new LatLng(LAT, LNG).equals(fragment.mMap.getCameraPosition().target));
		shadowOf(map).clickMenuItem(R.id.go_to_myposition);
		assertEquals(new LatLng(LAT, LNG), fragment.mMap.getCameraPosition().target);
	}

	@Test
	public void aCategorysFilterButtonDrawnAgainShowsItsStateAndTurnsItBackOn() {
		openMap();
		// A fresh adapter on a throwaway ListView; item 0 is the Traffic category, and tapping its
		// button turns that category off in the shared IncidentsController.
		FiltersIncidentAdapter filters = new FiltersIncidentAdapter(fragment, map);
		ListView parent = new ListView(map);
		Category traffic = (Category) filters.getItem(0);
		((ImageButton) filters.getView(0, null, parent).findViewById(R.id.button)).performClick();
		assertFalse(ModelController.initInstance().getIncidentsController().categoryEnabled(traffic));

		// Drawing the row anew must show the stored state: alpha 128 while the category is off,
		// 255 once it is turned back on.
		ImageButton again = (ImageButton) filters.getView(0, null, parent).findViewById(R.id.button);
		assertEquals(128, again.getImageAlpha());
		again.performClick();
		assertTrue(ModelController.initInstance().getIncidentsController().categoryEnabled(traffic));
		assertEquals(255, again.getImageAlpha());
	}

	@Test
	public void anInfoWindowOpensTheIncidentWithItsDistanceAddressTimeCommentAndPhoto() {
		openMap();
		EzMoveSocialTrafficIncidentDetail jam = detail("Traffic", "Traffic jam");
		assertEquals("Traffic(Traffic jam)", text(jam.getWindow().getDecorView(), R.id.title));
		// Distance in km from LAT, LNG to the jam at 41.3881, 2.1690, with two decimals.
		assertEquals("0.23", text(jam.getWindow().getDecorView(), R.id.km));
		assertEquals("Harbour Avenue 30", text(jam.getWindow().getDecorView(), R.id.address));
		// The remaining time depends on the clock, so only its form is checked: digits, then "
		// min".
		assertTrue(text(jam.getWindow().getDecorView(), R.id.time_left).matches("\\d+ min.*"));
		assertEquals("Queue back to the roundabout", text(jam.getWindow().getDecorView(), R.id.comment));
		// Both images load asynchronously, so their colours are polled rather than asserted once.
		waitForPicasso("the icon and the photo", () -> colour((ImageView) jam.findViewById(R.id.icon)) == JAM
				&& colour((ImageView) jam.findViewById(R.id.image)) == JAM_PHOTO);

		// Without a subcategory: the category's name and icon; without a photo: no photo view.
		EzMoveSocialTrafficIncidentDetail accident = detail("Accident", "");
		assertEquals("Accident", text(accident.getWindow().getDecorView(), R.id.title));
		assertEquals("Emergency services on site", text(accident.getWindow().getDecorView(), R.id.comment));
		assertNull(accident.findViewById(R.id.image));
		waitForPicasso("the category icon", () -> colour((ImageView) accident.findViewById(R.id.icon)) == ACCIDENT);
	}

	@Test
	public void theListsCountEachCategorysIncidentsAndListThemNearestFirst() {
		openMap();
		shadowOf(map).clickMenuItem(R.id.list);
		EzMoveSocialTrafficListActivity list = next(map, EzMoveSocialTrafficListActivity.class);
		// The list screen is handed the same POITypeId extra the map was opened with.
		assertEquals(map.getIntent().getIntExtra("POITypeId", 0), list.getIntent().getIntExtra("POITypeId", 0));
		ListView categories = (ListView) list.findViewById(R.id.listview);
		String[] names = { "All", "Traffic", "Accident", "Roadworks", "Hazard" };
		int all = 0;
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(row(categories, i), R.id.title));
			// The All row at index 0 is left out of the sum, so it is checked against the total of
			// the four category rows rather than a fixed number.
			all += i == 0 ? 0 : Integer.parseInt(text(row(categories, i), R.id.number));
		}
		assertEquals(String.valueOf(all), text(row(categories, 0), R.id.number));
		assertEquals("3", text(row(categories, 1), R.id.number));
		assertEquals("2", text(row(categories, 3), R.id.number));

		tap(categories, 1);
		EzMoveSocialTrafficListIncidentsActivity traffic = next(list, EzMoveSocialTrafficListIncidentsActivity.class);
		ListView incidents = (ListView) traffic.findViewById(android.R.id.list);
		assertEquals(3, incidents.getAdapter().getCount());
		// Rows come nearest first, so the distances rise down the list.
		String[][] rows = { { "Traffic (Traffic jam)", "0.23" }, { "Traffic (Slow traffic)", "0.28" }, { "Traffic (Road closed)", "0.41" } };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], text(row(incidents, i), R.id.title));
			assertEquals(rows[i][1], text(row(incidents, i), R.id.km));
		}
		// The jam row, whose incident has a photo, shows take_photo; the slow-traffic row shows
		// info_bar.
		assertEquals(R.drawable.take_photo, shadowOf(((ImageView) row(incidents, 0).findViewById(R.id.info_photo)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.info_bar, shadowOf(((ImageView) row(incidents, 1).findViewById(R.id.info_photo)).getDrawable()).getCreatedFromResId());

		// An empty comment adds no comment view.
		tap(incidents, 1);
		EzMoveSocialTrafficIncidentDetail slow = next(traffic, EzMoveSocialTrafficIncidentDetail.class);
		assertEquals("Traffic(Slow traffic)", text(slow.getWindow().getDecorView(), R.id.title));
		assertNull(slow.findViewById(R.id.comment));
	}

	/** The incident that the stand-in keeps at this point, else null. */
	private static JSONObject storedAt(double lat, double lng) throws Exception {
		// The server is asked for incidents at exactly this point; the "\A" delimiter makes the
		// Scanner read the whole reply as one token.
		String query = "/SocialTraffic/JSON/1/GetIncidents?Category=-1&Range=1&Resolution=HR&Language=en&lat=" + lat + "&lng=" + lng;
		try (InputStream in = new URL(server.url(query)).openStream()) {
			JSONArray found = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("GetIncidentsResult");
			// An empty result gives null, so the waits that call this keep polling.
			return found.length() == 0 ? null : found.getJSONObject(0);
		}
	}

	/** Taps the new-incident button, then the category and the subcategory at these rows; returns the type dialog. */
	private Dialog chooseType(int category, int subCategory) {
		map.findViewById(R.id.new_incident).performClick();
		// The first dialog lists categories; tapping one opens a second dialog, which becomes the
		// latest and holds the subcategories.
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview), category);
		Dialog type = ShadowDialog.getLatestDialog();
		tap((ListView) type.findViewById(R.id.listview), subCategory);
		return type;
	}

	@Test
	public void aReportWithAPhotoIsStoredAtMyPositionWithTheJpegAndShownAfterAReload() throws Exception {
		openMap();
		File file = new File(map.getCacheDir(), "picked.png");
		// A single-colour 80x60 image, so the centre of whatever the server stores can be compared
		// with 0x3366cc.
		Bitmap picked = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Row 2 of the reportable categories is Hazard, and subcategory row 1 is the one stored as
		// 42 and later shown as Flooding.
		Dialog type = chooseType(2, 1);
		type.findViewById(R.id.take_photo).performClick();
		// The photo comes from a content pick, answered with the file's Uri as if the user had
		// chosen it.
		Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(View.VISIBLE, type.findViewById(R.id.photo).getVisibility());
		type.findViewById(R.id.report).performClick();

		// The position moves 0.001 degrees north only after the report is tapped, and the incident
		// is looked up at that new point, which also keeps it apart from the existing incidents.
		double lat = LAT + 0.001;
		JSONObject[] stored = new JSONObject[1];
		waitFor("the report and its photo", () -> {
			fix(lat, LNG);
			try {
				// The wait also requires a Filename, since the photo may reach the server after
				// the incident itself is stored.
				return (stored[0] = storedAt(lat, LNG)) != null && !stored[0].isNull("Filename");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(4, stored[0].getInt("CategoryID"));
		assertEquals(42, stored[0].getInt("SubCategoryID"));
		BufferedImage jpeg = ImageIO.read(new URL(stored[0].getString("Filename")));
		// The 80x60 picture arrives as a 1024x768 JPEG, the same 4:3 shape.
		assertEquals(1024, jpeg.getWidth());
		assertEquals(768, jpeg.getHeight());
		int rgb = jpeg.getRGB(512, 384);
		// JPEG is lossy, so the centre only has to lie within 12 of 0x33, 0x66, 0xcc summed over
		// the channels; 0x3467cb, for example, differs by 1+1+1=3.
		assertTrue(Integer.toHexString(rgb), Math.abs((rgb >> 16 & 255) - 0x33) + Math.abs((rgb >> 8 & 255) - 0x66) + Math.abs((rgb & 255) - 0xcc) < 12);

		// After a reload the new incident shows as a Flooding pin at the reported point.
		shadowOf(map).clickMenuItem(R.id.reload);
		waitFor("the new incident's pin", () -> {
			Marker m = marker("Hazard", "Flooding");
			return m != null && m.getPosition().equals(new LatLng(lat, LNG));
		});
	}

	@Test
	public void aReportThatCannotReachTheServerEndsInTheFailureAlertAndTheMapStays() throws Exception {
		openMap();
		// The server goes away; the next test starts one of its own.
		Field http = StandInServer.class.getDeclaredField("http");
		// The server's HttpServer is reached through reflection and stopped at once, so the
		// report's request cannot connect.
		http.setAccessible(true);
		((HttpServer) http.get(server)).stop(0);
		server = null;
		chooseType(2, 1).findViewById(R.id.report).performClick();
		waitFor("the failure alert", () -> {
			fix(LAT, LNG);
			Dialog shown = ShadowDialog.getLatestDialog();
			// The latest dialog must be showing and carry the server_error text as its message.
			return shown.isShowing() && map.getString(R.string.server_error).equals(text(shown.getWindow().getDecorView(), android.R.id.message));
		});
		// The failure alert leaves the map screen open.
		assertFalse(map.isFinishing());
	}

	@Test
	public void aReportReplyWithoutItsUploadServerEndsInTheFailureAlert() throws Exception {
		openMap();
		String report = "/SocialTraffic/JSON/1/ReportIncidentGET";
		// The report call gets a 200 reply with Status 0 and nothing else, replacing the server's
		// normal answer for this path.
		server.handle(report, exchange -> StandInServer.send(exchange, 200, "application/json",
				"{\"ReportIncidentGETResult\":{\"Status\":0}}".getBytes("UTF-8")));
		try {
			chooseType(2, 1).findViewById(R.id.report).performClick();
			waitFor("the failure alert", () -> {
				fix(LAT, LNG);
				Dialog shown = ShadowDialog.getLatestDialog();
				return shown.isShowing() && map.getString(R.string.server_error).equals(text(shown.getWindow().getDecorView(), android.R.id.message));
			});
		} finally {
			// Removed in finally so the override goes away even when the wait fails.
			server.unhandle(report);
		}
	}

	@Test
	public void pinsThatFailToLoadShowTheDefaultPinAndLoadOnTheNextReload() {
		String pins = "/traffic/pins/";
		// Every pin image request fails with 503 while the map opens; the override is removed
		// right after, so the reload below gets real pins.
		server.handle(pins, exchange -> StandInServer.send(exchange, 503, "text/plain", "Busy".getBytes("UTF-8")));
		try {
			openMap();
		} finally {
			server.unhandle(pins);
		}
		// The jam's marker exists but does not carry the jam colour, showing that another pin was
		// drawn in place of the failed one.
		assertFalse(JAM == colour(marker("Traffic", "Traffic jam").getIcon().getBitmap()));
		shadowOf(map).clickMenuItem(R.id.reload);
		waitFor("the pin", () -> {
			Marker m = marker("Traffic", "Traffic jam");
			return m != null && colour(m.getIcon().getBitmap()) == JAM;
		});
	}

	@Test
	public void onlyTypesUsersMayReportAreOfferedAndAReportWithoutPhotoStoresNone() throws Exception {
		openMap();
		map.findViewById(R.id.new_incident).performClick();
		ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Only three categories are offered for reports; Roadworks, shown on the map, is not among
		// them.
		assertEquals(3, categories.getAdapter().getCount());
		String[] names = { "Traffic", "Accident", "Hazard" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(row(categories, i), R.id.title));
		}
		tap(categories, 1);
		Dialog type = ShadowDialog.getLatestDialog();
		ListView subCategories = (ListView) type.findViewById(R.id.listview);
		assertEquals("Accident", text(type.getWindow().getDecorView(), R.id.title));
		assertEquals(1, subCategories.getAdapter().getCount());
		assertEquals("Minor accident", text(row(subCategories, 0), R.id.title));
		// Report stays disabled until a subcategory is picked.
		assertFalse(type.findViewById(R.id.report).isEnabled());
		tap(subCategories, 0);
		assertTrue(type.findViewById(R.id.report).isEnabled());
		type.findViewById(R.id.report).performClick();

		// This report is placed 0.001 degrees east, away from the other incidents and from the
		// earlier photo report's point.
		double lng = LNG + 0.001;
		JSONObject[] stored = new JSONObject[1];
		waitFor("the report", () -> {
			fix(LAT, lng);
			try {
				return (stored[0] = storedAt(LAT, lng)) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Minor accident is stored as subcategory 21, and no photo means no Filename.
		assertEquals(21, stored[0].getInt("SubCategoryID"));
		assertTrue(stored[0].isNull("Filename"));
		// Told of the stored report, the map looks up my position again.
		waitFor("the position lookup after the report", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& map.getString(R.string.loading_data).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
	}
}
