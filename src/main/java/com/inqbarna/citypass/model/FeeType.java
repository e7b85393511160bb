/*
 * Holds one parking tariff parsed from JSON: flags for extending and stopping, free and maximum
 * time, table and type ids, a pre-authorisation amount and a list of FeeDetail entries built by
 * getFeeDetails. Keys are read in order inside one try block, so the first missing key leaves that
 * field and every later one at its default.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeType{
	private List <FeeDetail> duration;
	private int  freeTime, maxTime, parkingFeeTableID, parkingFeeTypeID;
	private String tarifName, place;
	private boolean canExtend, canStop;
	private double preAuthAmount;
	
	public FeeType(JSONObject obj) {
		super();
		try {
			this.canExtend = obj.getBoolean("CanExtend");
			this.canStop = obj.getBoolean("CanStop");
			this.freeTime = obj.getInt("FreeTime");
			this.maxTime = obj.getInt("MaxDuration");
			this.tarifName = obj.getString("Name");
			this.parkingFeeTableID = obj.getInt("ParkingFeeTableID");
			this.parkingFeeTypeID = obj.getInt("ParkingFeeTypeID");
			this.duration = getFeeDetails(obj);
			this.preAuthAmount = obj.getDouble("preAuthAmount");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Returns null, not an empty list, if feeDetails is missing or any entry fails to read, so
	 * callers of getDuration must handle null; an empty array gives an empty list.
	 */
	private List<FeeDetail> getFeeDetails (JSONObject obj){
		List<FeeDetail> details = new ArrayList<FeeDetail>();
		JSONArray array;
		JSONObject d;
		FeeDetail fd;
		int tam;
		
		try {
			array = obj.getJSONArray("feeDetails");
			tam = array.length();
			for (int i = 0; i<tam; i++){
				d = array.getJSONObject(i);
				fd = new FeeDetail(d);
				details.add(fd);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			details = null;
		}
		return details;
	}
	
	
	public String getPlace() {
		return place;
	}
	public String getTarifName() {
		return tarifName;
	}
	public int getFreeTime() {
		return freeTime;
	}
	public int getMaxTime() {
		return maxTime;
	}
	public List<FeeDetail> getDuration() {
		return duration;
	}
	public boolean isCanExtend() {
		return canExtend;
	}
	public boolean isCanStop() {
		return canStop;
	}
	public int getParkingFeeTableID() {
		return parkingFeeTableID;
	}
	public int getParkingFeeTypeID() {
		return parkingFeeTypeID;
	}
	public double getPreAuthAmount() {
		return preAuthAmount;
	}	
}
