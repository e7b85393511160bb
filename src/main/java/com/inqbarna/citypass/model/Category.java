/*
 * A category parsed from JSON with a name, id, icon and pin URLs and its subcategories, or a
 * synthetic "all" entry with id -1. Each subcategory's creator bitmask decides whether it is
 * public. isPublicCategory and getPublicSubcategories both test that mask with the same USERS bit.
 */
package com.inqbarna.citypass.model;

import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {
	// creator bit mask marking public subcategories
	private final static int USERS = 2;
	private String name, URL, pinURL;
	private int id;
	private List<SubCategory> subcategories;

	public Category(JSONObject category) {
		try {
			name = category.getString("Name");
			id = category.getInt("ID");
			// Subcategories are parsed before URL and pinURL, so JSON missing "URL" still keeps
			// its subcategories but leaves both URLs null.
			subcategories = getSubcategories(category);
			URL = category.getString("URL");
			pinURL = category.getString("pinURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synthetic entry: localized "all" label, id -1, an empty subcategory list and null URLs.
	 */
	public Category() {
		this.subcategories = new ArrayList<SubCategory>();
		this.name = CityPassApplication.getInstance().getResources()
				.getString(R.string.all);
		this.id = -1;
	}

	/**
	 * Returns null rather than a partial list when the array is missing or any element is not an
	 * object.
	 */
	private List<SubCategory> getSubcategories(JSONObject subc) {
		List<SubCategory> list = null;
		JSONArray array;
		JSONObject tmp = null;
		SubCategory sc = null;
		int tam = 0;
		try {
			list = new ArrayList<SubCategory>();
			array = subc.getJSONArray("SubCategories");
			tam = array.length();
			for (int i = 0; i < tam; i++) {
				tmp = array.getJSONObject(i);
				sc = new SubCategory(tmp);
				list.add(sc);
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

	public int getId() {
		return id;
	}

	public List<SubCategory> getSubcategories() {
		return subcategories;
	}

	/**
	 * The icon URL: categories are requested at the screen's resolution, so hdpi changes nothing.
	 */
	public String getLogoImageUrl(boolean hdpi) {
		return URL;
	}

	@Override
	public String toString() {
		return getName();
	}

	public String getEnabledKey() {
		// Id 5 gives "enabled_key5"; the "all" entry gives "enabled_key-1".
		return "enabled_key" + id;
	}

	/**
	 * Returns true if any subcategory has the USERS creator flag set.
	 */
	public boolean isPublicCategory() {
		int res = 0;
		int creator = 0;
		boolean isPublic = false;
		for (SubCategory sub : subcategories) {
			creator = sub.getCreator();
			// Creator 3 (binary 11) gives 3 & 2 = 2, so it is public; creator 1 gives 0. The loop
			// keeps going after a match.
			res = creator & USERS;
			if (res > 0)
				isPublic = true;
		}
		return isPublic;
	}

	public List<SubCategory> getPublicSubcategories() {
		// Always a new list, empty when no subcategory has the USERS bit.
		List<SubCategory> subs = new ArrayList<SubCategory>();
		int res = 0;
		int creator = 0;
		for (SubCategory sub : subcategories) {
			creator = sub.getCreator();
			res = creator & USERS;

			if (res > 0)
				subs.add(sub);
		}
		return subs;
	}

	public String getURL() {
		return URL;
	}
	
	public String getPinURL() {
		return pinURL;
	}
}
