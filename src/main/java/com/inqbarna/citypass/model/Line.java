/*
 * Turns a JSON array of objects with Latitude and Longitude keys into an ordered list of
 * Geolocation points; if an entry can't be read, the list keeps the points read before it.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Line {

	List<Geolocation> coordinates;
	
	public Line(JSONArray array){
		JSONObject coordinate;
		int tam;
		
		try {
			coordinates = new ArrayList<Geolocation>();
			tam = array.length();
			for (int i = 0; i<tam; i++){
				coordinate = array.getJSONObject(i);
				coordinates.add(new Geolocation(coordinate.getDouble("Latitude"), coordinate.getDouble("Longitude")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<Geolocation> getCoordinates(){
		return coordinates;
	}
}
