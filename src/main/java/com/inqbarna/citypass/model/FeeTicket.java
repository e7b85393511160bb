/*
 * Builds a serializable record of one parking fee ticket from a JSON object and exposes its fields
 * through getters. All parsing happens in the constructor. A missing or mistyped key stops parsing
 * at that point and leaves the remaining fields at their Java defaults instead of throwing.
 */
package com.inqbarna.citypass.model;

import com.inqbarna.citypass.utils.Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeTicket implements Serializable {
	private String carPlate, feeTypeName, placeName, preAuth;
	/**
	 * maxDuration starts at -1, but optInt yields 0 when MaxDuration is absent or not numeric, so
	 * -1 remains only if an earlier required key failed.
	 */
	private int feeId, maxDuration=-1;
	private boolean canExtend, canStop;
	private Calendar endTime, startTime;

	public FeeTicket(JSONObject obj) {
		try {
			this.carPlate = obj.getString("CarPlate");
			this.feeId = obj.getInt("FeeID");
			this.feeTypeName = obj.getString("FeeTypeName");
			this.placeName = obj.getString("PlaceName");
			this.preAuth = obj.getString("PreAuth");
			this.canExtend = obj.getBoolean("isExtendable");
			this.canStop = obj.getBoolean("isStoppable");
			try {
				// A bad EndDate skips StartDate too and leaves both null; either way parsing
				// continues with MaxDuration.
				this.endTime = Utils.string2Calendar(obj.getString("EndDate"));
				this.startTime = Utils.string2Calendar(obj
						.getString("StartDate"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			this.maxDuration = obj.optInt("MaxDuration");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public int getMaxDuration() {
		return maxDuration;
	}

	public String getCarPlate() {
		return carPlate;
	}

	public int getFeeId() {
		return feeId;
	}

	public String getFeeTypeName() {
		return feeTypeName;
	}

	public String getPlaceName() {
		return placeName;
	}

	public String getPreAuth() {
		return preAuth;
	}

	public boolean isCanExtend() {
		return canExtend;
	}

	public boolean isCanStop() {
		return canStop;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public Calendar getStartTime() {
		return startTime;
	}
}
