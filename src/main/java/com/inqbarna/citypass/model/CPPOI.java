/*
 * A point of interest parsed from JSON that serves both as a destination Place and as a map
 * marker. Its EDI extra-info list drives the pin icon: a type-4 entry described PinLR or PinHR if
 * one exists, otherwise the POI type's icon. The same list also builds the snippet, whose content
 * depends on the POI type. City and POI-type lookups go through ModelController.initInstance.
 */
package com.inqbarna.citypass.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CPPOI extends Place implements Comparable<CPPOI>, Serializable, GetOverlaysAndUrls {

	private static final long serialVersionUID = 1L;
	private int POIId;
	private String addressId;
	private String name;
	private int cityId;
	private List<EDI> extraInfo;
	private int type;
	
	public CPPOI(JSONObject POI){
		// Starts at 0,0 and moves to the JSON's Y/X position only if every earlier key parsed.
		super(0,0);
		try {			
			this.cityId=POI.getInt("CityID");
			
			this.POIId = POI.getInt("ID");
			this.name = POI.getString("Name");
			
			this.extraInfo = FactoryEDIs.createEDIs(POI);
			this.type = POI.getInt("POIType");
			
			this.setLocation(POI.getDouble("Y"), POI.getDouble("X"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public String toString(){
		String cityName = "";
		// Only city id 1 gets a suffix, taken from the first city in the model's list: name
		// "Station" with first city "Nice" yields "Station (Nice)".
		if (cityId == 1) {
			cityName = " (" + ModelController.initInstance().getCities().get(0).getCityName() + ")";
		}
		return name + cityName;
	}
	
	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public int getPOIId() {
		return POIId;
	}
	
	/**
	 * Linear search over the model's POI types; returns null when none has this POI's type id.
	 */
	public POIType getPOIType(){
		
		for(POIType pt: ModelController.initInstance().getPOITypes())
			if(pt.getId()==this.type)
				return pt;
		
		return null;
		
	}
	
	/**
	 * Scans every EDI and keeps the last type-4 entry whose description matches the requested
	 * density, using its first value; if none matches, it asks the POI type for its icon.
	 */
	public String getIconMapUrl(boolean hdpi){
		String iconUrl = null;
		String size = "PinLR";
		if(hdpi){
			size = "PinHR";
		}
		
		// EDI type 4 holds image URLs
		if(extraInfo!=null){
			for(EDI edi:extraInfo){
				if ((edi.getEDITypeId() == 4) && (edi.getDescription().equals(size))){
					iconUrl = edi.getValues().get(0);
				}
			}
		}
		
		if (iconUrl == null)
			iconUrl = this.getPOIType().getIconMapUrl(hdpi);
		
		return iconUrl;
		
	}
	

	public void setPOIId(int pOIId) {
		POIId = pOIId;
	}

	public String getAddressId() {
		return addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	

	@Override
	public int compareTo(CPPOI another) {

		// Plain String ordering, so it is case-sensitive: "Zoo" sorts before "aquarium".
		return this.name.compareTo(another.name);
	}

	@Override
	public Object requestPlaces(ModelController.OnLocationsReceived locationReceiver) {
		// Asks ModelController for places around this POI id using the current filter value.
		return ModelController.initInstance().getLocationsByPOIs(locationReceiver, POIId, -1, ModelController.initInstance().getFilterValue(), -1);
	}

	@Override
	public String getDestinationText() {
		return name;
	}

	public List<EDI> getExtraInfo() {
		return extraInfo;
	}

	@Override
	public String getPinUrl(boolean hdpi) {
		// Same lookup as getIconMapUrl: the last matching type-4 EDI wins, otherwise the POI
		// type's pin is used.
		String iconUrl = null;
		String size = "PinLR";
		if(hdpi){
			size = "PinHR";
		}
		
		if(extraInfo!=null){
			for(EDI edi:extraInfo){
				if ((edi.getEDITypeId() == 4) && (edi.getDescription().equals(size))){
					iconUrl = edi.getValues().get(0);
				}
			}
		}
		
		if (iconUrl == null)
			iconUrl = this.getPOIType().getIconMapUrl(hdpi);
		
		return iconUrl;
	}

	@Override
	public LatLng getLatLng() {
		// GeoPoint stores microdegrees, so 43700000 becomes 43.7.
		return new LatLng(this.getGeoPoint().getLatitudeE6()/1E6,this.getGeoPoint().getLongitudeE6()/1E6);
	}

	@Override
	public String getTitle() {
		return this.name;
	}

	@Override
	public String getSnippet(Context context){
		String snippet = "";
		// For AUTO_BLEU and VELO_BLEU POIs, each non-image EDI adds its name on one line, then
		// each value not containing "http" on its own line. An EDI named "Bikes" with values "5"
		// and one containing "http" yields "Bikes\n5\n".
		if (this.type == POIType.AUTO_BLEU || this.type == POIType.VELO_BLEU){
			for(EDI e: extraInfo){
				
				if (e.getEDITypeId() != 4){
					snippet += e.getEDIName() + "\n";
					for(String val: e.getValues()){
						if (val.contains("http") == false){
							snippet += val + "\n"; 
						}
					}
				}
			}
		}
		else if(this.type == POIType.PARK_AND_RIDE || this.type == POIType.PARKING_GARAGE){
			
			// first numeric capacity EDI gives the free places
			for (EDI e: extraInfo){
				if (e.getEDITypeId()==1 && (e.getEDIName().equals("NUMCapacity") || e.getEDIName().equals("NUMRemainCapacity"))){
					// Only the first matching EDI is used, and if it has no values the snippet
					// stays empty; a value "8" gives "8 " followed by the localized free_places
					// text.
					if(e.getValues().size()>0)
						snippet = e.getValues().get(0) + " " + context.getResources().getString(R.string.free_places);
					break;
				}
			}
		}
		return snippet;

	}

	@Override
	public int getId() {
		return this.POIId;
	}
	@Override
	public MarkerTypeId.MarkerType getMarkerType() {
		// AUTO_BLEU and VELO_BLEU POIs get their own marker type; every other type is a plain POI.
		if(type == POIType.AUTO_BLEU || type == POIType.VELO_BLEU)
			return MarkerTypeId.MarkerType.POIAutoAndVelo;
		else
			return MarkerTypeId.MarkerType.POI;
	}
	
}
