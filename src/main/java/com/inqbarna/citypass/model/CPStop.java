/*
 * A Place holding only a stop id and name at position 0,0; it returns no place request, no
 * destination text and city id 0.
 */
package com.inqbarna.citypass.model;

import com.inqbarna.citypass.controllers.ModelController;

public class CPStop extends Place{

	private static final long serialVersionUID = 1L;
	
	private int id;
	private String name;
	
	public CPStop(int id, String name){
		super(0, 0);
		this.id = id;
		this.name = name;
	}
	
	@Override
	public Object requestPlaces(ModelController.OnLocationsReceived locationReceiver) {
		return null;
	}

	@Override
	public String getDestinationText() {
		return null;
	}

	@Override
	public int getCityId() {
		return 0;
	}
}
