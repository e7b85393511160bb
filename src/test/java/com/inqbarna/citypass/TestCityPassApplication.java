package com.inqbarna.citypass;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests: each test starts the app afresh, with the
 * singletons of its controllers and data source dropped first.
 */
public class TestCityPassApplication extends CityPassApplication {

	private static final String[] SINGLETONS = {
			"com.inqbarna.datasource.DataSource",
			"com.inqbarna.citypass.controllers.ModelController",
			"com.inqbarna.citypass.controllers.APIController",
			"com.inqbarna.citypass.controllers.GetUrlsController",
			"com.inqbarna.citypass.controllers.GetBasicDataController",
			"com.inqbarna.citypass.controllers.ParkingTypeController",
			"com.inqbarna.citypass.controllers.PayByPhoneController",
			"com.inqbarna.citypass.controllers.IncidentsController",
			"com.inqbarna.citypass.controllers.EzMoveController" };

	@Override
	public void onCreate() {
		try {
			for (String name : SINGLETONS) {
				Field field = Class.forName(name).getDeclaredField("instance");
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
