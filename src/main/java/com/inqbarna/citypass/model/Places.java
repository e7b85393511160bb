/*
 * Reads a JSON object into a list of place strings from its "Places" array and an int "range";
 * JSON errors are printed and swallowed, leaving unset fields at null or zero.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Places {

	private List <String> places;
	private int range;

	public Places(JSONObject EDI){        
		try {			
			places = getPlaces(EDI);
			range = EDI.getInt("range");		        
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static List <String> getPlaces(JSONObject EDI)   
	{
		List <String> places = null;

		try{	
			JSONArray jsonArray = EDI.getJSONArray("Places");
			int tam = jsonArray.length();

			places = new ArrayList<String>();

			for(int i = 0; i< tam; i++){

				String l = jsonArray.getString(i);

				places.add(l);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Any bad element discards the partly filled list, so callers see null rather than a
			// prefix.
			places = null;
		}				

		return places;
	}

	public List<String> getPlaces() {
		return places;
	}

	public int getRange() {
		return range;
	}
}
