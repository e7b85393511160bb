/*
 * Wraps one disruption entry: it reads a line name and a list of text values from a JSON object.
 * The values may sit under either "value" or "Values". EDI builds these from its "subInfo" data,
 * and EDIDescription prints their values.
 */
package com.inqbarna.citypass.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Disruption implements Serializable {

	private String lineName;
	private List<String> values ;
	

	public Disruption(JSONObject ediJson) {
		
		try {
			this.lineName = ediJson.getString("Name");
			this.values = getValues(ediJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}
	
	/**
	 * Uses "value" when that key is present, and "Values" otherwise; if the chosen key is missing
	 * or is not an array, the exception is logged and null is returned.
	 */
	private List<String> getValues(JSONObject filter) {
		
		List<String> list = null;
	
		try {
			JSONArray array;
			if(filter.has("value")){
				array = filter.getJSONArray("value");
			}else{
				array = filter.getJSONArray("Values");
			}
			
			if(array!=null){
				int tam = array.length();
				list = new ArrayList<String>();
				for(int i = 0;i<tam;i++){
						String l = array.getString(i);
						list.add(l);
				}
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	public List<String> getValues(){
		return values;
	}
}
