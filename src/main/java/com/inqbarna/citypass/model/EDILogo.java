/*
 * Logo info item parsed from JSON; painting its card adds nothing to the layout.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class EDILogo extends EDI{

	public EDILogo(JSONObject ediJson) {
		super(ediJson);
	}

	@Override
	public void paintAndInitCard(Activity ac, LinearLayout ll) {

	}
}
