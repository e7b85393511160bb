/*
 * Describes one point-of-interest type parsed from JSON: id, name, category, filters, routing
 * settings and a list of EDI extra-info entries from which image and pin URLs are looked up. A
 * second constructor builds a local traffic-info entry that does not come from JSON. The URL
 * getters scan the EDI list for the first entry of type 4 with a given description and return its
 * first value.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;

import com.inqbarna.citypass.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POIType {
	private int id;
	private List<EDI> extraInfo;
	private String name;
	private List<Filter> filters;
	private int category;
	private Routing mRouting;

	public POIType(JSONObject poiType) {
		super();
		try {
			this.id = poiType.getInt("ID");
			this.name = poiType.getString("Name");
			this.extraInfo = FactoryEDIs.createEDIs(poiType);
			this.filters = getFilters(poiType);
			this.category = poiType.getInt("Category");
			this.mRouting = new Routing(poiType.getJSONObject("Routing"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Create Traffic Info entry
	public POIType(Activity context) {
		// The traffic-info entry uses id -1, so its preference key is poi_type_-1; filters and
		// routing stay null.
		id = -1;
		name = context.getResources().getString(
				R.string.settings_title_traffic_info);
		category = 1;
		extraInfo = new ArrayList<EDI>();
		filters = null;
	}

	/**
	 * Returns null if Filters is missing or an entry can't be read.
	 */
	private List<Filter> getFilters(JSONObject poiType) {
		List<Filter> list = null;
		JSONArray array;
		JSONObject item;
		Filter l;
		int tam;

		try {
			array = poiType.getJSONArray("Filters");

			tam = array.length();
			list = new ArrayList<Filter>();
			for (int i = 0; i < tam; i++) {
				item = array.getJSONObject(i);
				l = new Filter(item);
				list.add(l);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<EDI> getExtraInfo() {
		return extraInfo;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public int getCategory() {
		return category;
	}

	/**
	 * POI type ids, the values of getId() and of CPPOI's type.
	 */
	public static final int AUTO_BLEU = 1;
	public static final int VELO_BLEU = 2;
	public static final int PARK_AND_RIDE = 3;
	public static final int PUBLIC_PLACES = 4;
	public static final int PUBLIC_TRANSPORTATION = 5;
	public static final int TAXI = 6;
	public static final int RENTAL = 7;
	public static final int PARKING_GARAGE = 8;
	
	
	/**
	 * Id 3 gives poi_type_3.
	 */
	public String getPreferenceKey() {
		return "poi_type_" + id;
	}

	public Routing getRouting() {
		return mRouting;
	}

	/**
	 * Returns null when no high-resolution logo entry exists.
	 */
	public String getImageUrl() {
		String str = null;
		if (extraInfo != null) {
			for (EDI edi : extraInfo) {
				if (edi.getEDITypeId() == 4
						&& edi.getDescription().equals("LogoHR")) {
					str = edi.getValues().get(0);
					break;
				}
			}
		}
		return str;
	}

	/**
	 * Looks for PinHR or PinLR depending on resolution; returns an empty string, not null, when
	 * none matches.
	 */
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
