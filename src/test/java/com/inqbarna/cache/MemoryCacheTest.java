/*
 * Exercises the memory Storer from StorerFactory with City items, built from the server's
 * GetCities answer or by hand. The tests cover storing, lookup by id, merging another language's
 * name through update, removal, size and clear, the handling of a key that is already taken, and
 * the cleanup of an item that nothing references. Each test makes its own store, and the cities it
 * asserts on stay reachable through kept.
 */
package com.inqbarna.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.inqbarna.cache.exception.StoreException;
import com.inqbarna.cache.exception.StoreInvalidMerge;
import com.inqbarna.cache.impl.StorerFactory;
import com.inqbarna.citypass.AppDriver;
import com.inqbarna.citypass.controllers.APIController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The README's memory cache example: the stand-in's cities kept in a memory store. */
public class MemoryCacheTest extends AppDriver {

	/** A city kept under its id; a merge takes the name of the same city in another language. */
	static class City implements StoreData {
		/**
		 * Final and returned by makeKey, so the key never changes and store.get(1) finds the city
		 * whose ID is 1.
		 */
		final int id;
		String name;
		String language;

		City(JSONObject city, String language) throws JSONException {
			this.id = city.getInt("ID");
			this.name = city.getString("Name");
			this.language = language;
		}

		@Override
		public Object makeKey() {
			return id;
		}

		@Override
		public boolean mergeData(Object param, Object userData) throws StoreInvalidMerge {
			if (!(param instanceof City) || !(userData instanceof String)) {
				throw new StoreInvalidMerge("A city and its language are needed");
			}
			if (((City) param).id != id) {
				return false;
			}
			name = ((City) param).name;
			language = (String) userData;
			return true;
		}

		@Override
		public void addKeyChangedListener(KeyChangedListener toAdd) {
		}

		@Override
		public void removeKeyChangedListener(KeyChangedListener toDelete) {
		}
	}

	/** The store holds its items weakly: the test keeps them alive. */
	private final List<City> kept = new ArrayList<>();

	@Test
	public void theMemoryStoreKeepsGetsMergesRemovesSizesAndClearsItems() throws Exception {
		Storer<City> store = StorerFactory.createDefaultMemoryStorer();
		for (City city : cities("en")) {
			store.store(city);
		}
		assertEquals(2, store.size());
		City riverside = store.get(1);
		assertEquals("Riverside", riverside.name);

		List<City> spanish = cities("es");
		// Updating a stored key merges into the object already held and returns it, so riverside
		// itself now has the Spanish name.
		assertSame(riverside, store.update(1, spanish.get(0), "es"));
		assertEquals("Ribera", store.get(1).name);
		try {
			store.update(2, spanish.get(1), null);
			fail("merged without a language");
		} catch (StoreInvalidMerge expected) {
			assertEquals("Hilltop", store.get(2).name);
		}

		assertTrue(store.remove(1));
		assertNull(store.get(1));
		assertEquals(1, store.size());
		store.clear();
		assertEquals(0, store.size());
		assertNull(store.get(2));
	}

	@Test
	public void aTakenKeyIsNotStoredAgainAnUnknownOneIsStoredByUpdateAndAMergeOfAnotherItemIsRefused() throws Exception {
		Storer<City> store = StorerFactory.createDefaultMemoryStorer();
		City first = city(7, "First");
		assertTrue(store.tryStore(first));
		// For a taken key, tryStore answers false while store throws StoreException; either way
		// the first city stays under 7.
		assertFalse(store.tryStore(city(7, "Second")));
		try {
			store.store(city(7, "Third"));
			fail("stored twice");
		} catch (StoreException expected) {
			assertSame(first, store.get(7));
		}

		City other = city(8, "Other");
		// Key 8 is not stored yet, so update stores other itself instead of merging into anything.
		assertSame(other, store.update(8, other, "en"));
		assertSame(other, store.get(8));
		// Key 7 exists but city 9 has another id, so mergeData returns false: update gives null,
		// nothing is stored under 9 and size stays 2.
		assertNull(store.update(7, city(9, "Ninth"), "en"));
		assertEquals("First", store.get(7).name);
		assertFalse(store.remove(9));
		assertEquals(2, store.size());
	}

	@Test
	public void anItemThatUpdateStoredInAnEmptyStoreIsCleanedUpOnceNothingHoldsIt() throws Exception {
		Storer<City> store = StorerFactory.createDefaultMemoryStorer();
		// Reflection on the store's runtime class sets a 1 s cleanup period, so the cleanup can
		// run within the 5 s the loop below waits.
		Method period = store.getClass().getMethod("setCleanupPeriodSecs", int.class);
		period.setAccessible(true);
		period.invoke(store, 1);
		// This City is not put in kept, so once update returns only the store refers to it.
		store.update(3, new City(new JSONObject().put("ID", 3).put("Name", "Gone"), "en"), "en");
		// Asks for a collection every 100 ms until the store is empty or 5 s have passed; the
		// assertion below then catches a store that never emptied.
		for (long end = System.currentTimeMillis() + 5000; store.size() > 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			System.gc();
		}
		assertEquals(0, store.size());
	}

	private List<City> cities(String language) throws Exception {
		String url = server.url("/CityService/JSON/2/GetCities?Lng=" + language);
		// The first test expects two cities here: id 1 named Riverside in "en" and Ribera in "es",
		// and id 2 named Hilltop.
		JSONArray answer = APIController.getInstance().makeGenericRequest(url).get().getJSON().getJSONArray("GetCitiesResult");
		List<City> cities = new ArrayList<>();
		for (int i = 0; i < answer.length(); i++) {
			cities.add(new City(answer.getJSONObject(i), language));
		}
		kept.addAll(cities);
		return cities;
	}

	private City city(int id, String name) throws JSONException {
		City city = new City(new JSONObject().put("ID", id).put("Name", name), "en");
		kept.add(city);
		return city;
	}
}
