/*
 * Application subclass that records itself as a static singleton and, on creation, sets up the
 * DataSource instance and switches FlurryAgent to HTTPS before any activity runs.
 */
package com.inqbarna.citypass;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.inqbarna.datasource.DataSource;

public class CityPassApplication extends Application {

	public static final boolean DEBUG = false;
	public static final boolean DEBUG_POSITION = false;
	public static final String CONFIGURATION_PREFS = "configurationPrefs";
	public static final String DATE_POIS_SAVED = "DATE_POIS_SAVED";
	public static final String DATE_STREETS_SAVED = "DATE_STREETS_SAVED";
	
	private static CityPassApplication instance;
	
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	
	public static CityPassApplication getInstance() { 
		return instance; 
	}	
	
	@Override 
	public void onCreate() { 
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		
		DataSource.initInstance(this, 10485760L, getCacheDir(), false);
		FlurryAgent.setUseHttps(true);		

	} 

}
