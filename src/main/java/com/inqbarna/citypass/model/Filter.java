/*
 * Parses one filter definition from JSON that may use either of two key spellings, keeping its
 * type, name, list of string values and display name.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter {
	private int filterType;
	private String name;
	private List<String> value;
	private String filterName;

	public Filter(JSONObject filter) {
		try {
			// Accepts FilterType or filterType; if neither exists, getInt throws and every later
			// field stays unset.
			if (filter.has("FilterType"))
				filterType = filter.getInt("FilterType");
			else
				filterType = filter.getInt("filterType");
			name = filter.getString("Name");
			value = getValues(filter);
			if (filter.has("FilterName"))
				filterName = filter.getString("FilterName");
			// Falls back to DisplayName when FilterName is absent; getPreferenceKey returns this
			// same value.
			if (filterName == null)
				filterName = filter.getString("DisplayName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads value, else Values; returns null on a missing key or any unreadable entry.
	 */
	private List<String> getValues(JSONObject filter) {
		List<String> list = null;

		JSONArray array;
		String l;
		int tam;

		try {
			if (filter.has("value"))
				array = filter.getJSONArray("value");
			else
				array = filter.getJSONArray("Values");

			if (array != null) {
				tam = array.length();
				list = new ArrayList<String>();
				for (int i = 0; i < tam; i++) {
					l = array.getString(i);
					list.add(l);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	public String getName() {
		return name;
	}

	public int getFilterType() {
		return filterType;
	}

	public List<String> getValue() {
		return value;
	}

	public String getPreferenceKey() {
		return filterName;
	}

	public String getFilterName() {
		return filterName;
	}

}
