/*
 * Pairs a map marker's kind with a numeric id so a marker can be traced back to the object of that
 * kind.
 */
package com.inqbarna.citypass.model;

public class MarkerTypeId {
	private int id;
	private MarkerType type;

	public MarkerTypeId(MarkerType type, int id) {
		this.id = id;
		this.type = type;
	}

	public enum MarkerType {
		WhereIsMyCar, POI, POIAutoAndVelo, ParkingType, Indicator, Incident
	}

	public MarkerType getType() {
		return type;
	}

	public int getId() {
		return id;
	}
}
