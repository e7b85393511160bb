/*
 * Callback taking a spinner index, a POI id and an image URI.
 */
package com.inqbarna.citypass.interfaces;

import android.net.Uri;

public interface ReportIncident {
	public void reportIncident(int idxSpinner, int poisId, Uri imageUri);

}
