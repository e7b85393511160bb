/*
 * Models one step of a route: its location, instruction comment, compass heading, distance, time
 * and icon files, optionally with a public transport line. Icon URLs are built by joining a base
 * URL with a relative file path. As a GetOverlaysAndUrls it reports an Indicator marker type, id
 * -1, an empty title and snippet, and the transport icon as its pin.
 */
package com.inqbarna.citypass.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <pre>
 * 
 *      "Location": {
           "lat": 41.4497,
           "lng": 2.20404
         },
         "Comment": "Al inici del carrer Mandri gireu a l'esquerra",
         "Compass": 357,
         "Direction Name": "",
         "Distance": 0.3,
         "Line": "63",
         "Time": 1,
         "TransportFile": "img/pin_transport/walk",
         "PubTrans": {
           "Company": "TMB",
           "CompanyFile": "pin_public/logo_TMB",
           "DirectionName": "Hospital de Sant Pasu",
           "Line": "63",
           "LineFile": "pin_public/L63"
         },
         "CompanyFile": "img/pin_transport/logo_TMB"
      }
 * </pre>
 *
 */
public class TravelPoint implements GetOverlaysAndUrls{
	public Geolocation location;
	public String comment;
	public int compassDirection;

	public double distance;
	public long time;
	public String transportFile;
	public String specialPinFile;
	public String companyFile;
	public PublicTransport pubTrans;

	public String baseUrl;


	/**
	 * Builds a point without JSON; the comment, distance and public transport stay unset, so
	 * getTimeAndDistanceLeft returns an empty string.
	 */
	public TravelPoint(String baseUrl, Geolocation loc, String transPortFile){
		this.location = loc;
		this.baseUrl = baseUrl;
		this.transportFile = transPortFile;
	}

	public TravelPoint(JSONObject tp, String baseUrl){
		try{
			this.baseUrl = baseUrl;

			compassDirection = tp.getInt("Compass");

			location = new Geolocation(tp.getJSONObject("Location").getDouble("lat"), 
					tp.getJSONObject("Location").getDouble("lng"));

			comment = tp.getString("Comment");

			distance = tp.getDouble("Distance");

			// "Time" is read as an int; getTimeAndDistanceLeft treats it as seconds.
			time = tp.getInt("Time");

			transportFile = tp.getString("TransportFile");

			// isNull is true both for a missing key and for a JSON null, so pubTrans stays null
			// either way.
			if(! tp.isNull("PubTrans"))
				pubTrans = new PublicTransport(tp.getJSONObject("PubTrans"));

			companyFile = tp.getString("CompanyFile");

		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public Geolocation getLocation() {
		return location;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * The parameter shadows the baseUrl field, so the caller's base is used here.
	 */
	public String getIconUrl(String baseUrl) {
		return baseUrl + transportFile;
	}

	public String getLineIconUrl(String baseUrl) {

		if (pubTrans!=null && pubTrans.getLineFile() != null) 
			return baseUrl + pubTrans.getLineFile();
		else
			return null;
	}

	public String getCompanyIconUrl(String baseUrl) {

		// The literal string "null" is treated as absent, the same as a real null.
		if (companyFile != null && !companyFile.equals("null"))
			return baseUrl + companyFile;
		else
			return null;
	}

	/**
	 * Rounds to the given number of decimals by scaling: round(1.2345, 2) scales to 123.45, rounds
	 * to 123, and returns 1.23.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	public String getTimeAndDistanceLeft(Context context){
		String timeAndDistance = "";

		// A zero distance yields an empty string, even when a time is set.
		if (distance == 0) return timeAndDistance;

		double rounding = distance;

		// Below 1 km the distance is shown in whole meters, truncated: 0.25 gives "250 m /".
		if (distance < 1){
			int meters = (int) (1000 * distance);
			timeAndDistance += meters + " m /";
		}
		else
			timeAndDistance += round(rounding,2) + "km /";

		String timeAux = "";
		if (time > 0) {
			// Splits seconds into hours, minutes and seconds: 3725 s gives 1 h, 2 min and 5 s,
			// shown as "1 h2 min5 s" because the parts are joined without spaces.
			int min = (int)(time / 60);		
			int hours = min / 60;
			min = min - (60 * hours);
			
			int sec = (int)time;
			sec = sec - (min * 60) - (60*60*hours); 
			
			if(hours >= 1)
				timeAux = hours + " h";
			if(min >=1)
				timeAux += min +" min";
			if(sec >=1)
				timeAux += sec +" s";
		}

		timeAndDistance += timeAux;

		return timeAndDistance;
	}

	@Override
	public String getPinUrl(boolean highRes) {
		return baseUrl + transportFile;
	}

	@Override
	public LatLng getLatLng() {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getSnippet(Context context) {
		return "";
	}

	@Override
	public int getId() {
		return -1;
	}

	@Override
	public MarkerTypeId.MarkerType getMarkerType() {
		return MarkerTypeId.MarkerType.Indicator;
	}
	
	public enum TransportMode {
		Walk ("walk"),
		Drive ("drive"),
		PublicTransport ("PublicTransport"),
		Ride ("Ride");
		public final String mMode;
		private TransportMode(String mode){
			mMode = mode;
		}
	};

}
