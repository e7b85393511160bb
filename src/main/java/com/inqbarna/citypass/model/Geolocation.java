package com.inqbarna.citypass.model;

import java.io.Serializable;

/**
 * A point given by latitude and longitude in degrees. Serializable, so it can travel in an
 * Intent extra (DetailLocationActivity's "endPoint").
 */
public class Geolocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double latitude;
	private final double longitude;

	public Geolocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
