/*
 * Parking categories, each with a numeric id and two string keys, one for showing and one for
 * enabling that category.
 */
package com.inqbarna.citypass.model;

public enum CPParkingType {

	/**
	 * Ids are distinct powers of two from 1 to 64, so each category occupies its own bit.
	 */
	Free(16, "parking_free", "free_enabled"), Payable(2, "parking_payable", "payable_enabled"),
	Resident(1, "parking_resident", "resident_enabled"), Handicap(4, "parking_handicap", "handicap_enabled"),
	ElectricCharge(8, "parking_electric_charge","electric_charge_enabled"), KissAndFly(32, "parking_kiss_and_fly", "kiss_and_fly_enabled"),
	Delivery(64, "parking_delivery", "delivery_enabled");
	            
	public final String keyShow;
	public final String keyEnabled;
	public final int id;

	CPParkingType(int id, String show, String active) {
		this.keyShow = show; this.keyEnabled = active; this.id = id;
	}
}
