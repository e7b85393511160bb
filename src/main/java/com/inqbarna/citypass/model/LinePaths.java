/*
 * A path point with a colour; the stored colour gets a leading #, so FF0000 becomes #FF0000.
 */
package com.inqbarna.citypass.model;

public class LinePaths extends Geolocation {
	private String color="#";
	public LinePaths(double latitude, double longitude, String color) {
		super(latitude, longitude);
		this.color+=color;
	}

	public String getColor() {
		return color;
	}
	
	
}
