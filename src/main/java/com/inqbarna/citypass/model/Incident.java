/*
 * Represents one reported incident parsed from JSON and supplies the marker data the map needs
 * through GetOverlaysAndUrls. Category, subcategory, pin and logo lookups go through the
 * ModelController singleton at call time rather than being stored, so their results depend on what
 * that controller has loaded when they run. The constructor reads required keys in one try block:
 * a failure leaves that field and later ones unset, while a bad Timestamp leaves only mTimeStamp
 * null.
 */
package com.inqbarna.citypass.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Incident implements GetOverlaysAndUrls, Serializable {
	/**
	 * Each instance takes the next value of the static nextId counter, so ids are unique only
	 * within one process run and restart at 0; they are not taken from the JSON.
	 */
	private int id = nextId++, categoryId;
	private Integer subCategoryId;
	private Geolocation location;
	private String fileName, comment, urlIcon;
	private static int nextId = 0;
	private double distance;
	private String address;
	private Calendar mTimeStamp;

	public Incident(JSONObject incident) {
		super();
		try {
			this.categoryId = incident.getInt("CategoryID");
			if (!incident.isNull("SubCategoryID"))
				this.subCategoryId = incident.getInt("SubCategoryID");

			this.location = new Geolocation(incident.getJSONObject(
					"coordinates").getDouble("lat"),
					incident.getJSONObject("coordinates").getDouble("lng"));
			if (incident.isNull("Filename"))
				this.fileName = null;
			else
				this.fileName = incident.getString("Filename");
			this.comment = incident.getString("Comment");
			// Only the first Address line is kept; a missing or empty array yields an empty
			// string.
			if (getAddress(incident) != null && getAddress(incident).size() > 0)
				address = getAddress(incident).get(0);
			else
				address = "";

			this.distance = incident.getDouble("Distance");

			try {
				mTimeStamp = string2Calendar(incident.getString("Timestamp"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if Address is missing or any entry can't be read.
	 */
	private static List<String> getAddress(JSONObject incident) {
		List<String> list = null;

		JSONArray array;
		String l;
		int tam;

		try {
			array = incident.getJSONArray("Address");

			tam = array.length();
			list = new ArrayList<String>();
			for (int i = 0; i < tam; i++) {
				l = array.getString(i);
				list.add(l);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public Integer getSubCategoryId() {
		return subCategoryId;
	}

	public Geolocation getLocation() {
		return location;
	}

	public String getFileName() {
		return fileName;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Searches the controller's categories by id in order; returns null when none matches.
	 */
	public Category getCategory() {
		Category category = null;
		for (Category cat : ModelController.initInstance().getCategories()) {
			if (cat.getId() == categoryId) {
				category = cat;
				break;
			}
		}
		return category;
	}

	public String getUrlIcon() {
		return urlIcon;
	}

	/**
	 * Returns null when the incident's category is disabled in the incidents controller. Otherwise
	 * it uses the subcategory pin if subCategoryId is set and the controller knows that
	 * subcategory, else the category pin; useHighResolution does not affect the choice.
	 */
	@Override
	public String getPinUrl(boolean useHighResolution) {
		String url = null;
		if (ModelController.initInstance().getIncidentsController()
				.categoryEnabled(getCategory())) {
			if (subCategoryId == null) {
				url = ModelController.initInstance()
						.getCategoryById(categoryId).getPinURL();
			} else if (ModelController.initInstance().getSubCategoryById(
					categoryId, subCategoryId) == null) {
				url = ModelController.initInstance()
						.getCategoryById(categoryId).getPinURL();
			} else {
				url = ModelController.initInstance().getSubCategoryById(
						categoryId, subCategoryId).getPinURL();
			}

		}
		return url;
	}

	public SubCategory getSubCategory() {
		SubCategory sub = null;
		// Matches by subCategoryId within the category found by getCategory; returns null when
		// subCategoryId is null or no entry matches.
		for (SubCategory subcat : getCategory().getSubcategories()) {
			if (subCategoryId != null && subcat.getId() == subCategoryId) {
				sub = subcat;
				break;
			}
		}
		return sub;
	}

	@Override
	public String toString() {
		String s = "";
		if (getSubCategory() != null)
			s = getCategory().toString() + " (" + getSubCategory().toString()
					+ ")";
		else
			s = getCategory().toString();
		return s;
	}

	/**
	 * The pattern has no zone part, so a trailing Z is left unparsed and the time is read in the
	 * device's default time zone.
	 */
	private Calendar string2Calendar(String string) throws ParseException {
		Calendar cal;
		Date dat;
		String s;
		if (string == null)
			s = "0000-00-00T00:00:00Z";
		else
			s = string;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		dat = simpleDateFormat.parse(s);
		cal = Calendar.getInstance();
		cal.setTime(dat);
		return cal;
	}

	/**
	 * Formats with at least one integer digit and exactly two decimals, using the default locale's
	 * separator: 3.456 becomes 3.46 and 0.5 becomes 0.50.
	 */
	public CharSequence getDistance() {
		DecimalFormat df = new DecimalFormat("0.00");

		return df.format(distance);

	}

	/**
	 * Throws if the timestamp could not be parsed, since mTimeStamp is then null.
	 */
	public long getTimeStamp() {
		return mTimeStamp.getTimeInMillis();
	}


	public String getAddress() {
		return address;
	}

	public String getUrlLogoImage() {
		// Uses the subcategory's logo URL when one is set and known to the controller, otherwise
		// the category's.
		return (subCategoryId != null && ModelController.initInstance().getSubCategoryById(categoryId,
				subCategoryId) != null) ? ModelController.initInstance().getSubCategoryById(categoryId,subCategoryId).getURL() : ModelController.initInstance().getCategoryById
				(categoryId).getURL();
	}

	@Override
	public LatLng getLatLng() {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	@Override
	public String getTitle() {
		return ModelController.initInstance().getCategoryById(categoryId).getName();
	}

	@Override
	public String getSnippet(Context context) {
		String s = "";
		// The snippet is the subcategory name, or empty when there is none or it is unknown;
		// context is not used.
		s = subCategoryId !=null && ModelController.initInstance().getSubCategoryById(categoryId,subCategoryId)!=null ?
				ModelController.initInstance().getSubCategoryById(categoryId,subCategoryId).getName()
				: "";
		return s;
	}

	@Override
	public MarkerTypeId.MarkerType getMarkerType() {
		return MarkerTypeId.MarkerType.Incident;
	}
}
