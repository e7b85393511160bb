/*
 * Reads a user's car plates from "CarPlates" and fee tickets from "Fees". Each list is parsed on
 * its own, so a failure in one leaves the other intact.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private List<String> carPlates;
	private List<FeeTicket> feeTickets;

	public UserInfo(JSONObject userInfo) {
		carPlates = getCarPlates(userInfo);
		feeTickets = getFeeTickets(userInfo);
	}

	private List<FeeTicket> getFeeTickets(JSONObject userInfo) {

		List<FeeTicket> details = new ArrayList<FeeTicket>();

		try {	
			JSONArray jsonArray = userInfo.getJSONArray("Fees");
			int tam = jsonArray.length();

			for(int i = 0; i< tam; i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				FeeTicket fd = new FeeTicket (jsonObject);

				details.add(fd);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A missing "Fees" key or a bad element makes the result null rather than the partial
			// list.
			details = null;
		}		

		return details;
	}

	private List<String> getCarPlates(JSONObject filter) {

		List<String> plates = null;

		try {	
			JSONArray jsonArray = filter.getJSONArray("CarPlates");
			// getJSONArray throws rather than returning null when the key is missing, so absence
			// is handled by the catch below, which gives null.
			if(jsonArray != null){
				int tam = jsonArray.length();

				plates = new ArrayList<String>();

				for(int i = 0; i< tam; i++){

					String l = jsonArray.getString(i);

					plates.add(l);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			plates = null;
		}				

		return plates;
	}

	public List<String> getCarPlates() {
		return carPlates;
	}

	public List<FeeTicket> getFeeTickets() {
		return feeTickets;
	}
}
