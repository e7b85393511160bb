/*
 * Parses a road's color and its list of segments, each segment built as a Line from its "line"
 * array.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadState {

	public String id;
	public String color;
	public TrafficStatusEnum status;
	public List<Line> segments;

	public RoadState(JSONObject jLine){        
		try {
			color = jLine.getString("color");
			// id and status are not set by this constructor, so they stay null after construction.
			segments = getSegments(jLine);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private List<Line> getSegments(JSONObject jLine) {

		List<Line> lines = new ArrayList<Line>();

		try{	
			// optJSONArray returns null when "segments" is absent, which makes the result null
			// instead of an empty list.
			JSONArray jsonArraySegments = jLine.optJSONArray("segments");
			if(jsonArraySegments != null){

				int tamS = jsonArraySegments.length();
				for(int a = 0; a< tamS; a++){
					JSONObject jsonObjectSegments = jsonArraySegments.getJSONObject(a);
					JSONArray jsonArrayLine = jsonObjectSegments.getJSONArray("line");
					Line l = new Line(jsonArrayLine);

					lines.add(l);
				}
			} else
				lines = null;

		} catch (JSONException e) {
			// On a malformed segment the list already holds the earlier segments, so a partial
			// list is returned.
			e.printStackTrace();
		}

		return lines;

	}

	public List<Line> getSegments() {
		return segments;
	}

	public String getColor() {
		return color;
	}


	public enum TrafficStatusEnum{impossible, congested, heavy, freeFlow, unknown}
}
