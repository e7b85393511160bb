/*
 * A street as a Place, parsed from JSON with City_ID, ID, Name and Y/X coordinates, or built from
 * an id and name alone. It sorts with French collation and prints its name together with its
 * city's name, looked up in ModelController.
 */
package com.inqbarna.citypass.model;

import com.inqbarna.citypass.controllers.ModelController;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CPStreet extends Place implements Comparable<CPStreet>, Serializable{
		
	private static final long serialVersionUID = 1L;
	private int streetId;
	private String name;
	private int cityId;
	
	/**
	 * A missing key stops parsing early, leaving later fields such as the location at their
	 * defaults.
	 */
	public CPStreet(JSONObject street) {
		super(0,0);
		
		try {			
			this.cityId = street.getInt("City_ID");
		    this.streetId = street.getInt("ID");
			this.name = street.getString("Name");
			
			this.setLocation(street.getDouble("Y"), street.getDouble("X"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * cityId stays 0 and the location stays 0,0 for streets built this way.
	 */
	public CPStreet(int id, String name){
		super(0,0);
		this.streetId = id;
		this.name = name;
	}
	
	@Override
	public String toString(){
		// "Rue Verdi" in city "Nice" prints "Rue Verdi (Nice)"; the city id must resolve in
		// ModelController.
		return this.name + " ("+ModelController.initInstance().getCityById(cityId).getCityName()+")";
	}
	
	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public int getStreetId() {
		return streetId;
	}

	public void setStreetId(int streetId) {
		this.streetId = streetId;
	}

	public String getName() {
		return name;
	}

	/**
	* Set the name of the street
	*/
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public int compareTo(CPStreet another) {
		
		// SECONDARY strength treats case differences as equal but accents as different: "rue"
		// equals "Rue", while "e" and "é" differ. A new Collator is built for each comparison.
		Collator comparator = Collator.getInstance(new Locale("fr"));
	  	  comparator.setStrength(Collator.SECONDARY);
	  	  return comparator.compare(this.name, another.name);
	}

	@Override
	public Object requestPlaces(ModelController.OnLocationsReceived locationReceiver) {
		return null;
	}

	@Override
	public String getDestinationText() {
		return null;
	}

}
