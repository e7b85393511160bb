/*
 * Holds the data that every info card of a point of interest shares: name, type id, description,
 * EDIName, string values and optional disruptions. One constructor parses a single JSON item; the
 * other builds from pre-grouped image items and leaves disruptions null. Subclasses turn this data
 * into views through paintAndInitCard, which appends the card to a given layout.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EDI implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String mName;
	private int mEDITypeId;
	private String mDescription;
	private List<String> mValues;
	private String mEDIName;
	private List<Disruption> mDisruptions;

	public abstract void paintAndInitCard (Activity ac, LinearLayout ll);
	
	/**
	 * Fields are read in order; a missing key stops the reads there, logs the error and leaves the
	 * later fields null or zero.
	 */
	public EDI(JSONObject ediJson){
		
		try {
			this.mName = ediJson.getString("Name");
			this.mEDITypeId = ediJson.getInt("EDIType");
			this.mDescription = ediJson.getString("desc");
			this.mValues = getValues(ediJson);
			this.mEDIName = ediJson.getString("EDIName");
			this.mDisruptions = getDisruptionsFromSubInfo(ediJson);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects a Disruption for every entry of each "subInfo" item named "Disruptions", across all
	 * such items. It returns null when "subInfo" is absent or null or a parse fails, and a
	 * possibly empty list otherwise.
	 */
	private List<Disruption> getDisruptionsFromSubInfo(JSONObject ediJson) {
		
		try{
			if(!ediJson.isNull("subInfo")){
			
				JSONArray array = ediJson.getJSONArray("subInfo");
				int tam = array.length();
				
				List<Disruption> list = new ArrayList<Disruption>();
				
				for(int i = 0;i<tam;i++){
					
					JSONObject obj = array.getJSONObject(i);
					if(obj.getString("Name").equals("Disruptions")){
						JSONArray subEDIArray = obj.getJSONArray("subEDI");
						for(int j=0;j<subEDIArray.length();j++){
							JSONObject subEdi = subEDIArray.getJSONObject(j);	
							Disruption dis = new Disruption(subEdi);
							list.add(dis);
						}
					}
				}
				
				return list;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return null;
		
	}

	public EDI(String name,int ediType, String desc, List<JSONObject> jsonObjects,String EDIName) {
		this.mName = name;
		this.mEDITypeId  = ediType;
		this.mDescription = desc;
		this.mValues = getValuesFromListJSON(jsonObjects);
		this.mEDIName = EDIName;
	}

	/**
	 * Concatenates the "value" arrays of all objects in order, so three items of one image group
	 * each holding one URL yield three strings; an object lacking the array is logged and skipped.
	 */
	private List<String> getValuesFromListJSON(List<JSONObject> jsonObjects) {

		List<String> vals = new ArrayList<String>();

		
		for(JSONObject object : jsonObjects){
			
			try {
				
				JSONArray array = object.getJSONArray("value");
				int tam = array.length();
				
				for(int i = 0;i<tam;i++){
					String l = array.getString(i);
					vals.add(l);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return vals;
	}

	/**
	 * Unlike Disruption, this reads only the "value" key; when that key is missing the result is
	 * null.
	 */
	private static List<String> getValues(JSONObject ediJson) {
		
		List<String> list = null;
	
		try {
			JSONArray array = ediJson.getJSONArray("value");
			int tam = array.length();
			list = new ArrayList<String>();
			for(int i = 0;i<tam;i++){
					String l = array.getString(i);
					list.add(l);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
		
		
	}
	
	public int getEDITypeId(){
		return this.mEDITypeId;
	}

	public String getName() {
		return mName;
	}


	public List<String> getValues() {
		return mValues;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public String getEDIName() {
		return mEDIName;
	}
	
	public List<Disruption> getDisruptions() {
		return mDisruptions;
	}

}
