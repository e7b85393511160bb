/*
 * Parses a route from JSON into start and end points, a coloured polyline (drawingPath) and an
 * ordered list of TravelPoint stops. The constructor wraps the parsed segments with a start stop
 * at index 0 and an end stop at the end, both built from the pin file names and FileBaseURL.
 * getTravelPoints therefore returns the start, each segment, then the end.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Itinerary {
	public List<LinePaths> getDrawingPath() {
		return drawingPath;
	}

	public List<TravelPoint> getTravelPoints() {
		return segments;
	}

	public String getBaseUrl() {
		return FileBaseURL;
	}

	public List<TravelPoint> segments;
	public String FileBaseURL;
	public String StartPinFile;
	public String EndPinFile;
	public Geolocation startPoint;
	public Geolocation endPoint;
	public List<LinePaths> drawingPath;
	
	public Itinerary (JSONObject it){
		try {
			startPoint = new Geolocation(
					it.getJSONObject("startPoint").getDouble("lat"),
					it.getJSONObject("startPoint").getDouble("lng"));
			endPoint = new Geolocation(
					it.getJSONObject("endPoint").getDouble("lat"),
					it.getJSONObject("endPoint").getDouble("lng"));
			StartPinFile = it.getString("StartPinFile");
			EndPinFile = it.getString("EndPinFile");
			drawingPath = readPaths(it);
			// FileBaseURL must be read before readTravelPoint, which passes this field to each
			// TravelPoint.
			FileBaseURL = it.getString("FileBaseURL");
			segments = readTravelPoint(it);
			TravelPoint start = new TravelPoint(FileBaseURL,startPoint,StartPinFile);
			segments.add(0, start);
			TravelPoint end = new TravelPoint(FileBaseURL,endPoint,EndPinFile);
			segments.add(end);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each drawingPath entry becomes a LinePaths point with its colour; on a bad entry the points
	 * read so far are returned.
	 */
	private List<LinePaths> readPaths (JSONObject it){
		JSONArray array;
		JSONObject item;
		List<LinePaths> paths = new ArrayList<LinePaths>();
		LinePaths loc;
		int tam;
		try {
			array = it.getJSONArray("drawingPath");
			tam = array.length();
			
			for (int i = 0; i<tam; i++){
				item = array.getJSONObject(i);
				 loc = new LinePaths(item.getDouble("lat"),item.getDouble("lng"),item.getString("color"));
				 paths.add(loc);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			
		}
		
		return paths;
	}

	/**
	 * A missing segments array gives an empty list, so the itinerary still holds the start and end
	 * stops.
	 */
	private List<TravelPoint> readTravelPoint(JSONObject it){
		JSONArray array;
		JSONObject item;
		List<TravelPoint> segments = new ArrayList<TravelPoint>();
		TravelPoint tp;
		int tam;
		try {
			array = it.getJSONArray("segments");
			tam = array.length();
			
			for (int i = 0; i<tam; i++){
				item = array.getJSONObject(i);
				tp = new TravelPoint(item,FileBaseURL);
				segments.add(tp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e){
			
		}
		
		return segments;
	}



	public Geolocation getStartPoint() {
		return startPoint;
	}
	
	public Geolocation getEndPoint() {
		return endPoint;
	}

	/**
	 * Plain concatenation with no separator added: base "pins/" and file "a.png" give
	 * "pins/a.png".
	 */
	public String startUrlPin() {
		return FileBaseURL + StartPinFile;
	}
	
	public String endUrlPin() {
		return FileBaseURL + EndPinFile;
	}
	
	/**
	 * mMode holds the string form of each mode; Walk and Drive are lowercase, while the others
	 * keep their capitalised names.
	 */
	public enum TravelMode {
		Walk("walk"), Drive("drive"), PublicTransport("PublicTransport"), Ride(
				"Ride");

		public final String mMode;

		private TravelMode(String Mode) {
			mMode = Mode;
		}
	};

	public enum DistanceUnit {
		Kilometer("Kilometer"), Mile("Mile");

		public final String mUnit;

		private DistanceUnit(String Unit) {
			mUnit = Unit;
		}
	};
}
