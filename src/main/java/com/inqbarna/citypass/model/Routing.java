/*
 * Reads a routing entry: its "RoutingName" string and a list of Filter objects built from each
 * element of the "Filters" array.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Routing {

	private String mRoutingName;
	private List<Filter> mRouting;

	public Routing(JSONObject poiType){
		try {
			mRoutingName = poiType.getString("RoutingName"); 
			// If "RoutingName" is missing, the exception skips this call, leaving the filter list
			// null too.
			mRouting = getFilters(poiType);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Filter> getRouting() {
		return mRouting;
	}

	public String getRoutingName() {
		return mRoutingName;
	}

	private List<Filter> getFilters(JSONObject poiType){

		List<Filter> filters = null;

		try{	
			JSONArray jsonArray = poiType.getJSONArray("Filters");
			int tam = jsonArray.length();

			filters = new ArrayList<Filter>();

			for(int i = 0; i< tam; i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Filter l = new Filter (jsonObject);

				filters.add(l);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Any failing element discards the whole list, so callers get null rather than the
			// filters parsed so far.
			filters = null;
		}				

		return filters;
	}
}
