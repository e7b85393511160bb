/*
 * Holds a subcategory read from JSON: its name, numeric id, creator, URL and pin URL; toString
 * shows the name.
 */
package com.inqbarna.citypass.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SubCategory {
	
	private String name;
	private int id;
	private int creator;
	private String URL;
	private String pinURL;

	public SubCategory(JSONObject subcategory){
		try {
			// Keys are read in order, so one missing key leaves it and every later field unset
			// (null or 0), with the error only printed.
			name = subcategory.getString("Name");
			id = subcategory.getInt("ID");
			creator = subcategory.getInt("Creator");
			URL = subcategory.getString("URL");
			pinURL = subcategory.getString("pinURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getCreator() {
		return creator;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getURL() {
		return URL;
	}

	public String getPinURL() {
		return pinURL;
	}
}
