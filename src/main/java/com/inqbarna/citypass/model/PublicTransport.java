/*
 * Holds one public transport entry read from JSON; only "Line" and "LineFile" are read, and a
 * missing "Line" leaves both null.
 */
package com.inqbarna.citypass.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicTransport {
	public String Company;
	public String CompanyFile;
	public String DirectionName;
	public String Line;
	public String LineFile;


	public PublicTransport(JSONObject pt){		
		try {
			Line = pt.getString("Line");
			LineFile = pt.getString("LineFile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getLine() {
		return Line;
	}

	public String getLineFile() {
		return LineFile;
	}



}
