/*
 * City record parsed from server JSON: an id, a name and a Geolocation built with Y as latitude
 * and X as longitude.
 */
package com.inqbarna.citypass.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CPCity{
	
	private int mCityId;
	private String mCityName;
	private Geolocation mLocation;
	
	
	public CPCity(JSONObject city) {

		try {
			mCityId = city.getInt("ID");
			mCityName = city.getString("Name");
			mLocation = new Geolocation(city.getDouble("Y"),city.getDouble("X"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public CPCity(){
		
	}
	
	public int getCityId() {
		return mCityId;
	}

	public void setCityId(int cityId) {
		this.mCityId = cityId;
	}

	public String getCityName() {
		return mCityName;
	}

	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	public Geolocation getmLocation() {
		return mLocation;
	}

	public void setmLocation(Geolocation mLocation) {
		this.mLocation = mLocation;
	}
	
	@Override
	public String toString(){
		// Null for a city made with the empty constructor and never given a name.
		return mCityName;
	}

}
