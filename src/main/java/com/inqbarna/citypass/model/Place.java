/*
 * Abstract base for places that have a location and an accuracy value, leaving destination text,
 * city id and the place request to subclasses.
 */
package com.inqbarna.citypass.model;

import com.google.android.maps.GeoPoint;
import com.inqbarna.citypass.controllers.ModelController;

import java.io.Serializable;

public abstract class Place implements Serializable {
	private static final long serialVersionUID = 1L;
	private Geolocation location;
	private float accuracy;

	public Place(double lat, double lng) {
		location = new Geolocation(lat, lng);
	}

	public Geolocation getLocation() {
		return location;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getAccuracy() {
		return this.accuracy;
	}

	/**
	 * Converts degrees to the integer microdegrees GeoPoint expects, with rounding: latitude 43.7
	 * becomes 43700000.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
				(int) Math.round(location.getLongitude() * 1E6));
	}

	/**
	 * Replaces the Geolocation object rather than changing the existing one.
	 */
	public void setLocation(double lat, double lng) {
		location = new Geolocation(lat, lng);
	}

	public abstract String getDestinationText();

	public abstract int getCityId();

	public abstract Object requestPlaces(ModelController.OnLocationsReceived onLocationHandler);
}
