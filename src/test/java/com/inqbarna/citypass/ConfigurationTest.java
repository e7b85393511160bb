/*
 * Checks the configuration download and the HTTP layer under it, against the server that AppDriver
 * provides. configure() hands getConfiguration a listener and blocks on a one-count latch until
 * either callback records "received" or "error". The tests then ask GetUrlsController what it
 * stored. Tests that swap a server handler change shared server state, and the cities test puts
 * the city service back in a finally block. The DataSource tests call executeRequest directly and
 * use latches to carry each callback's result back to the test thread.
 */
package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.util.Pair;

import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveListActivity;

import com.inqbarna.citypass.controllers.APIController;
import com.inqbarna.citypass.controllers.GetUrlsController;
import com.inqbarna.citypass.model.Server;
import com.inqbarna.datasource.DataSource;
import com.inqbarna.datasource.HttpListener;
import com.inqbarna.datasource.Request;
import com.inqbarna.datasource.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.CityService;
import standin.StandInServer;

public class ConfigurationTest extends AppDriver {

	/** Calls getConfiguration and waits for its answer: "received" or "error". */
	private static String configure() throws Exception {
		// The reference and the latch carry the outcome from the thread that runs the listener
		// back to the test thread.
		final AtomicReference<String> outcome = new AtomicReference<String>();
		final CountDownLatch done = new CountDownLatch(1);
		assertFalse(APIController.getInstance().getConfiguration(new GetUrlsController.URLsReceived() {
			@Override
			public void urlsReceived() {
				outcome.set("received");
				done.countDown();
			}

			@Override
			public void urlsError() {
				outcome.set("error");
				done.countDown();
			}
		}));
		// await returns false after 10 seconds without a callback, so a silent controller fails
		// the test instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return outcome.get();
	}

	@Test
	public void theConfigurationIsStoredAndGivesTheStandInsUrls() throws Exception {
		assertEquals("received", configure());
		// A received answer must also leave the URLs stored: the Production city-service URL
		// points at the server's /CityService/JSON/ path, and the Test one is absent.
		assertTrue(GetUrlsController.getInstance().areURLsSaved());
		assertEquals(server.url("/CityService/JSON/"),
				GetUrlsController.getInstance().getURL(Server.URLType.baseURLCityService, Server.ServerType.Production));
		assertNull(GetUrlsController.getInstance().getURL(Server.URLType.baseURLCityService, Server.ServerType.Test));
	}

	@Test
	public void anUnreadableCitiesReplyShowsTheServerErrorOnEachScreenThatAsked() throws Exception {
		// GetCities now answers a bare JSON null, which cannot be read as a list of cities.
		server.register("GetCities", params -> JSONObject.NULL);
		try {
			MainMenuActivity menu = startAppConfigured();
			// Two visits check that the errors show again the second time, not only on the first
			// load.
			for (int visit = 0; visit < 2; visit++) {
				List<Dialog> before = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
				menu.findViewById(R.id.ezMoveButton).performClick();
				EzMoveListActivity list = next(menu, EzMoveListActivity.class);
				List<Dialog> errors = new ArrayList<Dialog>();
				waitFor("the server errors", () -> {
					errors.clear();
					// A dialog counts only when it is new since the snapshot, still showing and
					// has an ok button, and exactly two must appear.
					for (Dialog d : ShadowDialog.getShownDialogs())
						if (!before.contains(d) && d.isShowing() && d.findViewById(R.id.ok) != null) errors.add(d);
					return errors.size() == 2;
				});
				for (Dialog error : errors) {
					// The dialog's context wraps the activity, so unwrapping it shows that each
					// error belongs to the list screen that asked. Tapping ok on both must then
					// finish that screen.
					assertSame(list, ((ContextWrapper) error.getContext()).getBaseContext());
					error.findViewById(R.id.ok).performClick();
				}
				waitFor("the screen closed", list::isFinishing);
			}
		} finally {
			// Re-registering the city service puts the normal GetCities handler back for the tests
			// that follow.
			CityService.register(server);
		}
	}

	@Test
	public void anErrorCodeIsReportedAndNothingIsStored() throws Exception {
		// The HTTP status is 200 and the body is valid JSON, so the failure can only come from the
		// non-zero ErrorCode inside it.
		server.handle("/refusing/", exchange -> StandInServer.send(exchange, 200, "application/json",
				"{\"GetProjectInfoResult\":{\"ErrorCode\":3,\"Info\":[]}}".getBytes(StandardCharsets.UTF_8)));
		System.setProperty(StandInServer.MANAGER_PROPERTY, server.url("/refusing/GetProjectInfo"));
		assertEquals("error", configure());
		assertFalse(GetUrlsController.getInstance().areURLsSaved());
	}

	@Test
	public void aRequestCarriesItsParametersAndItsJsonIsReadBack() throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		final CountDownLatch done = new CountDownLatch(1);
		// Both pairs go with the request. Every street that comes back must carry City_ID 2, which
		// shows that the CityID parameter reached the server.
		Request request = Request.get(server.url("/CityService/JSON/2/GetStreets"), Arrays.asList(
				new Pair<String, Object>("CityID", 2), new Pair<String, Object>("Lng", "es")));
		DataSource.getInstance().executeRequest(request, new HttpListener() {
			@Override
			public void onDataReceived(Object ticket, Response response) {
				try {
					// A parse failure is stored in place of the array, so the cast below fails on
					// the test thread rather than being lost on the callback's thread.
					answer.set(response.getJSON().getJSONArray("GetStreetsResult"));
				} catch (Exception e) {
					answer.set(e);
				}
				done.countDown();
			}

			@Override
			public void onErrorOccurred(Object ticket, Exception exception) {
				answer.set(exception);
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		JSONArray streets = (JSONArray) answer.get();
		assertTrue(streets.length() > 0);
		for (int i = 0; i < streets.length(); i++) {
			assertEquals(2, streets.getJSONObject(i).getInt("City_ID"));
		}
	}

	@Test
	public void aStoppedRequestCallsNoListener() throws Exception {
		// entered opens once the request reaches the handler, and release holds the handler's
		// answer back until after the stop.
		final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
		server.handle("/slow/", exchange -> {
			entered.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			StandInServer.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		});
		final CountDownLatch called = new CountDownLatch(1);
		Object ticket = DataSource.getInstance().executeRequest(Request.get(server.url("/slow/op")), new HttpListener() {
			@Override
			public void onDataReceived(Object ticket, Response response) {
				called.countDown();
			}

			@Override
			public void onErrorOccurred(Object ticket, Exception exception) {
				called.countDown();
			}
		});
		// Stopping only once the request is in flight tests a running request, not one still
		// queued.
		assertTrue(entered.await(10, TimeUnit.SECONDS));
		DataSource.getInstance().forceStop(ticket);
		// Releasing lets the server answer, and neither callback may then run within one second.
		release.countDown();
		assertFalse(called.await(1, TimeUnit.SECONDS));
	}
}
