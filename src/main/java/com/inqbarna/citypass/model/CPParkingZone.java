/*
 * A parking zone marker: a Geolocation with free and total place counts, a name and the list of
 * parking types decoded from one integer. Map code reads it through GetOverlaysAndUrls. Its pin
 * comes from the zone's highest-priority type among those ModelController reports as available.
 */
package com.inqbarna.citypass.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.interfaces.GetOverlaysAndUrls;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CPParkingZone extends Geolocation implements GetOverlaysAndUrls{
	private static final long serialVersionUID = 1L;
	private int freePlaces;
        private int placesCount;
        private List<ParkingType> parquingType;
        private String name;

        /**
         * Unlike CPCity, a missing key throws JSONException to the caller instead of leaving
         * defaults.
         */
        public CPParkingZone(JSONObject location) throws JSONException {
                super(location.getDouble("Y"), location.getDouble("X"));
                freePlaces = location.getInt("FreePlaces");
                placesCount = location.getInt("PlacesCount");
                // ParkingType.getParkingTypeById turns the single integer into a list, and that
                // list's order sets the priority used by getParkingTypeMaxPriority.
                parquingType = ParkingType.getParkingTypeById(location.getInt("ParkingType"));
                name = location.getString("Name");
        }

        public CPParkingZone(double latitude, double longitude, int freePlaces,
                        int placesCount, int parquingType, String name) {
                super(latitude, longitude);
                this.freePlaces = freePlaces;
                this.placesCount = placesCount;
                this.parquingType = ParkingType.getParkingTypeById(parquingType);
                this.name = name;
        }

        /**
         * Walks this zone's own types in order and returns the first one also in the given list,
         * so priority follows the zone's order, not the argument's; returns null when none
         * overlap.
         */
        public ParkingType getParkingTypeMaxPriority(List<ParkingType> parkingTypesAvailables){
        	for(ParkingType p:parquingType){
        		if(parkingTypesAvailables.contains(p))
        			return p;
        	}
        	return null;
        }
        
        public int getFreePlaces() {
                return freePlaces;
        }

        public void setFreePlaces(int freePlaces) {
                this.freePlaces = freePlaces;
        }

        public int getPlacesCount() {
                return placesCount;
        }

        public void setPlacesCount(int placesCount) {
                this.placesCount = placesCount;
        }

        public List<ParkingType> getParquingType() {
                return parquingType;
        }

        public void setParquingType(List<ParkingType> parquingType) {
                this.parquingType = parquingType;
        }

        public String getName() {
                return name;
        }

        public void setName(String name) {
                this.name = name;
        }

		@Override
		public String getPinUrl(boolean hdpi) {
			// The priority lookup runs twice; a zone with no available type gets a null pin URL.
			return (getParkingTypeMaxPriority(ModelController.initInstance().getParkingTypesAvailables())!=null)?
					getParkingTypeMaxPriority(ModelController.initInstance().getParkingTypesAvailables()).getIconMapUrl(hdpi):
						null;
		}

		@Override
		public LatLng getLatLng() {
			return new LatLng(this.getLatitude(), this.getLongitude());
		}

		@Override
		public String getTitle() {
			return this.name;
		}

		@Override
		public String getSnippet(Context context) {
			// 12 free places gives "12 " followed by the localized free_places text; placesCount
			// is not shown.
			return freePlaces + " " + context.getResources().getString(R.string.free_places);
		}

		@Override
		public int getId() {
			// Zones have no id, so every zone reports -1.
			return -1;
		}

		@Override
		public MarkerTypeId.MarkerType getMarkerType() {
			return MarkerTypeId.MarkerType.ParkingType;
		}
}
