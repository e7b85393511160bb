/*
 * Parses one kiosk fee entry: its kiosk id, the list of car plates and the fee types. Each fee
 * type is built by FeeType from one element of "feeTypes".
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fee {

	private List<String> carPlates;
	private int kioskID;
	private List<FeeType> feeTypes;
	
	public Fee(JSONObject obj){
		
		// kioskID is read first; if it is missing, plates and fee types are never parsed and stay
		// null.
		try{
		
			this.kioskID = obj.getInt("kioskID");
			this.carPlates = getCarPlates(obj);
			this.feeTypes = getFeeType(obj);
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		
	
	
	
	}

	private List<FeeType> getFeeType(JSONObject obj) {
		List<FeeType> details = new ArrayList<FeeType>();
		
		try {		
			
			JSONArray array = obj.getJSONArray("feeTypes");
			int tam = array.length();
			
			for(int i = 0;i<tam;i++){
				JSONObject d = array.getJSONObject(i);
				FeeType fd = new FeeType(d);
				details.add(fd);
			}
			
		} catch (JSONException e) {
			// Any failing element discards the types already built, so the result is either
			// complete or null.
			e.printStackTrace();
			details = null;
		}
		
		return details;
		
	}
	
	private List<String> getCarPlates(JSONObject filter) {
		
		List<String> list = null;
	
		try {
			// A missing "CarPlates" array leaves the result null rather than empty.
			JSONArray array = filter.getJSONArray("CarPlates");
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
	
	
	
	public int getKioskID(){
		return kioskID;
	}
	
	public List<String> getCarPlates(){
		return this.carPlates;
	}
	
	public List<FeeType> getFeeTypes(){
		return this.feeTypes;
	}
}
