/*
 * Callback to start an itinerary for one city or several.
 */
package com.inqbarna.citypass.interfaces;

import java.util.List;

public interface OnDoItineraryListener {
	public void onDoItinerary(String city);
	public void onDoItinerary(List<String> cities);
}
