/*
 * Address card: tapping any of its values casts the hosting activity to DetailLocationActivity and
 * asks it to return the location for drawing a route.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;
import android.view.View;

import com.inqbarna.citypass.activities.ezmove.DetailLocationActivity;

import org.json.JSONObject;

public class EDIAddress extends EDICommonCard{

	
	public EDIAddress(JSONObject ediJson) {
		super(ediJson);
	}

	@Override
	public void doAction(Activity ac,View v) {

		((DetailLocationActivity)ac).returnLocationForPaintRoute();
		
	}

}
