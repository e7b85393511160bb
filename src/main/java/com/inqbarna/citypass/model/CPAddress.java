/*
 * A Place built from a street and an optional house number. Its position is the street's, and
 * place lookups go to ModelController with the street id and number.
 */
package com.inqbarna.citypass.model;

import com.inqbarna.citypass.controllers.ModelController;

import java.io.Serializable;

public class CPAddress extends Place implements Serializable{

	private static final long serialVersionUID = 1L;
	private CPStreet street;
	private String streetNumber;

	public CPAddress(CPStreet street, String streetNumber){
		// Requires a street with a location; the house number does not shift the coordinates.
		super(street.getLocation().getLatitude(),street.getLocation().getLongitude());
		this.street = street;
		this.streetNumber = streetNumber;
	}

	@Override
	public Object requestPlaces(ModelController.OnLocationsReceived locationReceiver){
		return ModelController.initInstance().getLocationsByStreetAndNumber(locationReceiver, street.getStreetId(), streetNumber, -1, ModelController.initInstance().getFilterValue(), -1);
	}

	@Override
	public String getDestinationText() {
		// "Main Street" with number "12" gives "Main Street 12"; with a null number it gives just
		// "Main Street".
		if (streetNumber==null)
			return street.getName();
		else{
			return street.getName()+" "+streetNumber;
		}
	}

	@Override
	public int getCityId() {
		return street.getCityId();
	}
}
