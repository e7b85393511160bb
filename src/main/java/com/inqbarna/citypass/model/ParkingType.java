/*
 * Models a parking type parsed from JSON with id, name, priority and EDI extra info, and orders
 * types by priority. Ids act as bit flags: getParkingTypeById picks every loaded type whose id
 * shares a bit with a combined type value and returns them sorted by priority. Logo and pin URLs
 * are read from EDI entries of type 4 by description.
 */
package com.inqbarna.citypass.model;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingType implements Comparable<ParkingType> {
	private int id;
	private List<EDI> extraInfo;
	private String name;
	private int resourceId = R.drawable.app_icon;
	private int priority;

	/**
	 * A type missing any field gets id 0, which the reader of the list leaves out.
	 */
	public ParkingType(JSONObject type) {
		super();
		try {
			this.id = type.getInt("ID");
			this.name = type.getString("Name");
			this.extraInfo = FactoryEDIs.createEDIs(type);
			this.priority = type.getInt("Priority");
		} catch (JSONException e) {
			this.id = 0;
		}
	}

	public int getPriority() {
		return priority;
	}

	public List<EDI> getExtraInfo() {
		return extraInfo;
	}

	/**
	 * Two types are equal when their ids match, whatever their names or priorities.
	 */
	@Override
	public boolean equals(Object o) {
		return (this.id == ((ParkingType) o).id);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getResourceId() {
		return resourceId;
	}

	/**
	 * Keys such as parking_type_8 and enabled_type_8 name the settings for this type.
	 */
	public String getPreferenceKey() {
		return "parking_type_" + id;
	}

	public String getEnabledKey() {
		return "enabled_type_" + id;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * typeId 5 (binary 101) matches ids 1 and 4 but not 2, and id 0 never matches. The result is a
	 * new list sorted by compareTo.
	 */
	public static List<ParkingType> getParkingTypeById(int typeId) {
		List<ParkingType> parkingTypes = new ArrayList<ParkingType>();

		for (ParkingType pt : ModelController.initInstance().getParkingTypes()) {
			int res = typeId & pt.getId();
			if (res > 0) {
				parkingTypes.add(pt);
			}
		}
		Collections.sort(parkingTypes);
		return parkingTypes;
	}

	/**
	 * Returns an empty string when there is no extra info, and null when the list exists but holds
	 * no matching logo entry.
	 */
	public String getLogoImageUrl(boolean useHighResolution) {
		String str;
		if (useHighResolution) {
			str = "LogoHR";
		} else {
			str = "LogoLR";
		}
		if (extraInfo != null) {
			for (EDI edi : extraInfo) {
				if (edi.getEDITypeId() == 4
						&& edi.getDescription().equals(str)) {
					str = edi.getValues().get(0);
					return str;
				}
			}
		} else {
			return "";
		}

		return null;
	}

	/**
	 * Orders by priority; equal priorities compare as 0 and keep their order when sorted.
	 */
	@Override
	public int compareTo(ParkingType another) {
		return (priority < another.priority) ? -1 : (priority == another.priority) ? 0 : 1;
	}
	
	public String getIconMapUrl(boolean useHighResolution) {
		String str = "";
		if (useHighResolution) {
			str = "PinHR";
		} else {
			str = "PinLR";
		}
		if (extraInfo != null) {
			for (EDI edi : extraInfo) {
				if (edi.getEDITypeId() == 4
						&& edi.getDescription().equals(str)) {
					str = edi.getValues().get(0);
					return str;
				}
			}
		}
		return "";
	}
}
