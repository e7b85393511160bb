/*
 * Exercises DataSource, FutureRequestHelper, FutureData and FutureRowRequests against the local
 * test server that AppDriver provides as server. Requests whose path starts with /Hold/ are not
 * answered by the server; they are parked in the shared held queue, so a test decides when each
 * one finishes: nextHeld takes the next parked exchange and answer replies with its path as JSON.
 * Row gathers requests into one row request, and run executes it and turns the resulting pairs
 * into a map keyed by Request.
 */
package com.inqbarna.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Pair;

import com.inqbarna.citypass.AppDriver;
import com.inqbarna.citypass.controllers.APIController;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import standin.StandInServer;

/** The README's library examples (futures, row requests, priorities) against the stand-in server. */
public class DataSourceLibraryTest extends AppDriver {

	/** Requests under /Hold/ wait here unanswered, keeping their pool thread busy, until answered. */
	private static final BlockingQueue<HttpExchange> held = new LinkedBlockingQueue<>();
	/**
	 * The server instance that already has the /Hold/ handler, so the handler is registered only
	 * once per server even though holdRequests runs before every test.
	 */
	private static StandInServer holding;

	/**
	 * Collects the Name of each GetCitiesResult entry in the server's order; a missing key makes
	 * the org.json getters throw inside the processor.
	 */
	private static final FutureData.DataProcessor<List<String>> CITY_NAMES = r -> {
		JSONArray cities = r.getJSON().getJSONArray("GetCitiesResult");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < cities.length(); i++) {
			names.add(cities.getJSONObject(i).getString("Name"));
		}
		return names;
	};

	/** The README's row request: the answer of each of its requests as JSON. */
	static class Row extends FutureRowRequests<JSONObject> {
		private final List<Request> requests;

		/**
		 * Zero arguments give an empty request list, which the empty-row test relies on.
		 */
		Row(Request... requests) {
			super(JSONObject.class);
			this.requests = Arrays.asList(requests);
		}

		@Override
		public List<Request> getRowRequests() {
			return requests;
		}
	}

	@Before
	public void holdRequests() {
		// Drops exchanges parked by an earlier test so that nextHeld only sees this test's
		// requests.
		held.clear();
		// Compared by reference, so a new server instance from AppDriver gets the handler
		// registered again.
		if (holding != server) {
			server.handle("/Hold/", held::add);
			holding = server;
		}
	}

	@Test
	public void aFutureGivesTheProcessedAnswerTellsItsListenersAndGivesUpAfterItsTimeout() throws Exception {
		FutureRequestHelper helper = new FutureRequestHelper(DataSource.getInstance());
		assertEquals(Arrays.asList("Ribera", "La Colina"), helper.makeRequest(cities("es"), CITY_NAMES, null).get());

		FutureData<Response> generic = APIController.getInstance().makeGenericRequest(server.url("/Hold/generic"));
		CountDownLatch told = new CountDownLatch(1);
		generic.addListener(new FutureData.JobDoneListener<Response>() {
			@Override
			public void OnJobDone(FutureData<Response> data) {
				told.countDown();
			}

			@Override
			public void OnJobCanceled(FutureData<Response> data) {
			}
		});
		try {
			// The request is parked, so the 200 ms wait must time out, and the listener must not
			// have fired yet (count still 1).
			generic.get(200, TimeUnit.MILLISECONDS);
			fail("no timeout");
		} catch (TimeoutException expected) {
			assertEquals(1, told.getCount());
		}
		// Answering frees the parked exchange; the untimed get then blocks until the response has
		// been processed.
		answer(nextHeld());
		assertEquals("/Hold/generic", generic.get().getJSON().getString("path"));
		assertTrue(told.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void aFailingProcessorOrAnUnreachableServerCancelsTheFutureWithItsCause() throws Exception {
		FutureRequestHelper helper = new FutureRequestHelper(DataSource.getInstance());
		// The test expects the processor's exception to come back as the cause of an
		// ExecutionException, after which the timed get throws CancellationException instead.
		FutureData<Object> refused = helper.makeRequest(cities("en"), r -> {
			throw new IllegalStateException("refused");
		}, null);
		try {
			refused.get();
			fail("processed");
		} catch (ExecutionException e) {
			assertEquals("refused", e.getCause().getMessage());
		}
		try {
			refused.get(1, TimeUnit.SECONDS);
			fail("processed");
		} catch (CancellationException expected) {
			// the timed get tells a cancelled job so
		}
		List<String> told = new ArrayList<>();
		// Added after the job ended, the listener is expected to be called at once, and only
		// through OnJobCanceled.
		refused.addListener(new FutureData.JobDoneListener<Object>() {
			@Override
			public void OnJobDone(FutureData<Object> data) {
				told.add("done");
			}

			@Override
			public void OnJobCanceled(FutureData<Object> data) {
				told.add("canceled");
			}
		});
		assertEquals(Collections.singletonList("canceled"), told);

		try {
			// Nothing listens on closedUrl's port, so the connection fails and the test expects an
			// IOException as the cause.
			helper.makeRequest(Request.get(closedUrl()), r -> r, null).get();
			fail("answered");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	public void aRowRequestGivesEachRequestWithItsValueAndNullForA404() throws Exception {
		// GetTowns is expected to answer 404; the row keeps that request as a key with a null
		// value.
		Request es = cities("es"), en = cities("en"), missing = Request.get(server.url("/CityService/JSON/2/GetTowns"));
		Map<Request, JSONObject> values = run(new Row(es, en, missing));
		assertEquals(3, values.size());
		assertEquals("Ribera", values.get(es).getJSONArray("GetCitiesResult").getJSONObject(0).getString("Name"));
		assertEquals("Riverside", values.get(en).getJSONArray("GetCitiesResult").getJSONObject(0).getString("Name"));
		assertTrue(values.containsKey(missing));
		assertNull(values.get(missing));
	}

	@Test
	public void aRowRequestGivesNullForAFailureLeavesOutAnUndecodableAnswerAndNothingWithoutRequests() throws Exception {
		Request unreachable = Request.get(closedUrl()), es = cities("es");
		// With CityID "x" the answer is not decodable, and the test expects that request to be
		// absent from the map, while the unreachable one is present with null.
		Request undecodable = Request.get(server.url("/CityService/JSON/2/GetStreets"),
				Collections.singletonList(new Pair<String, Object>("CityID", "x")));
		Map<Request, JSONObject> values = run(new Row(unreachable, undecodable, es));
		assertEquals(2, values.size());
		assertTrue(values.containsKey(unreachable));
		assertNull(values.get(unreachable));
		assertNotNull(values.get(es));

		// A row without requests is expected to give null from get, not an empty list.
		Row none = new Row();
		DataSource.getInstance().executeFutureRow(none);
		assertNull(none.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void withThePoolBusyRequestsRunByPriorityThenAgeAndAStoppedWaitingOneNeverRuns() throws Exception {
		DataSource ds = DataSource.getInstance();
		List<String> answered = new CopyOnWriteArrayList<>();
		HttpListener listener = new HttpListener() {
			@Override
			public void onDataReceived(Object ticket, Response response) {
				answered.add(response.getUrl());
			}

			@Override
			public void onErrorOccurred(Object ticket, Exception exception) {
				answered.add("error " + exception);
			}
		};
		List<HttpExchange> busy = new ArrayList<>();
		// Fills every pool slot with a parked request; waiting for each one in nextHeld makes sure
		// the slot is really taken before the next request is queued.
		for (int i = 0; i < ds.getMaximumNumberOfParallelRequests(); i++) {
			ds.executeRequest(Request.get(server.url("/Hold/busy" + i)), listener);
			busy.add(nextHeld());
		}
		// These five are queued behind the busy slots; the stopped one is cancelled before any
		// slot frees up.
		for (String name : new String[] { "low", "normalA", "high", "stopped", "normalB" }) {
			Request request = Request.get(server.url("/Hold/" + name));
			request.setPriority(name.startsWith("low") ? Request.LOW_PRIORITY
					: name.startsWith("normal") ? Request.NORMAL_PRIORITY : Request.HIGH_PRIORITY);
			Object ticket = ds.executeRequest(request, listener);
			if (name.equals("stopped")) {
				ds.forceStop(ticket);
			}
		}

		// Frees one slot; answering each of the next four parked requests frees one slot at a
		// time, so the queue order shows one by one: high, normalA before normalB by age, then
		// low.
		answer(busy.remove(0));
		List<String> order = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			HttpExchange next = nextHeld();
			order.add(next.getRequestURI().getPath());
			answer(next);
		}
		for (HttpExchange e : busy) {
			answer(e);
		}
		assertEquals(Arrays.asList("/Hold/high", "/Hold/normalA", "/Hold/normalB", "/Hold/low"), order);
		// With five slots, 9 is the five busy requests plus the four queued ones that ran; the
		// loop waits up to 5 s for their callbacks.
		long end = System.currentTimeMillis() + 5000;
		while (answered.size() < 9 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Gives a late callback from the stopped request time to appear before the checks.
		Thread.sleep(100);
		assertEquals(9, answered.size());
		assertFalse(answered.toString().contains("stopped"));
		// Nothing left parked shows the stopped request never reached the server.
		assertNull(held.poll());
	}

	@Test
	public void aPatternUrlPutsEachValueWholeInItsOwnPlaceholder() {
		// Each value replaces its whole :name: :city must not eat the start of :cityName, and the
		// "3$" value must stay literal, giving /2/Ribera/3$.
		Request request = Request.get("http://127.0.0.1/:city/:cityName/:cost", Arrays.asList(new Pair<String, Object>("city", 2),
				new Pair<String, Object>("cityName", "Ribera"), new Pair<String, Object>("cost", "3$")));
		assertEquals("http://127.0.0.1/2/Ribera/3$", request.getUrl());
	}

	@Test
	public void aDataSourceWithoutAnHttpCacheGivesZeroStats() throws Exception {
		// Reflection reaches the private five-argument constructor; the test expects an instance
		// built with size 0 and a null directory to report three zero stats.
		Constructor<DataSource> make = DataSource.class.getDeclaredConstructor(Context.class, long.class, File.class, boolean.class, int.class);
		make.setAccessible(true);
		assertArrayEquals(new int[3], make.newInstance(RuntimeEnvironment.getApplication(), 0L, null, false, 1).getStats());
	}

	@Test
	public void theNumberOfParallelRequestsCanBeLoweredAndRaisedAgain() {
		DataSource ds = DataSource.getInstance();
		// Lowering and then raising must both take effect.
		ds.setMaximumNumberOfParallelRequests(2);
		assertEquals(2, ds.getMaximumNumberOfParallelRequests());
		ds.setMaximumNumberOfParallelRequests(5);
		assertEquals(5, ds.getMaximumNumberOfParallelRequests());
	}

	@Test
	public void aRowTellsItsEndListenerOnAThreadThatThenEnds() throws Exception {
		Row row = new Row(cities("es"));
		CompletableFuture<Thread> told = new CompletableFuture<>();
		// Captures the thread that calls the end listener; the join then checks that this thread
		// finishes instead of staying alive.
		row.setEndListener(() -> told.complete(Thread.currentThread()));
		run(row);
		Thread thread = told.get(5, TimeUnit.SECONDS);
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	private static Request cities(String language) {
		return Request.get(server.url("/CityService/JSON/2/GetCities"), Collections.singletonList(new Pair<String, Object>("Lng", language)));
	}

	private static String closedUrl() throws IOException {
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort() + "/CityService/JSON/2/GetCities";
	}

	private static HttpExchange nextHeld() throws InterruptedException {
		// Bounded wait, so a request that never arrives fails the test with a message instead of
		// hanging it.
		HttpExchange exchange = held.poll(5, TimeUnit.SECONDS);
		assertNotNull("no held request", exchange);
		return exchange;
	}

	/** Answers a held request with the path it asked for. */
	private static void answer(HttpExchange exchange) throws Exception {
		// Echoing the path lets the priority test tell which parked request was answered.
		String body = new JSONObject().put("path", exchange.getRequestURI().getPath()).toString();
		StandInServer.send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The map's keys are the Request instances given to the Row, so callers look values up with
	 * those same objects; get waits at most 10 s.
	 */
	private static Map<Request, JSONObject> run(Row row) throws Exception {
		DataSource.getInstance().executeFutureRow(row);
		Map<Request, JSONObject> values = new HashMap<>();
		for (Pair<Request, JSONObject> pair : row.get(10, TimeUnit.SECONDS)) {
			values.put(pair.first, pair.second);
		}
		return values;
	}
}
