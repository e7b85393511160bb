/*
 * Lets map code read one marker's data whatever the model type: pin URL by density, position,
 * title, snippet, id and marker type.
 */
package com.inqbarna.citypass.interfaces;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.inqbarna.citypass.model.MarkerTypeId;

public interface GetOverlaysAndUrls {
	public String getPinUrl(boolean hdpi);
	public LatLng getLatLng();
	public String getTitle();
	public String getSnippet(Context context);
	public int getId();
	public MarkerTypeId.MarkerType getMarkerType();
	
}
