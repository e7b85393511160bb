/*
 * Boolean info item parsed from JSON; its card draws nothing, so it adds no view.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class EDIBoolean extends EDI{

	

	public EDIBoolean(JSONObject ediJson) {
		super(ediJson);
	}

	@Override
	public void paintAndInitCard(Activity ac, LinearLayout ll) {
		
	}

}
