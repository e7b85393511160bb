package com.inqbarna.citypass.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Web address card (EDIType 6): tapping a row opens its text in the browser.
 */
public class EDIWeb extends EDICommonCard {

	public EDIWeb(JSONObject ediJson) {
		super(ediJson);
	}

	@Override
	public void doAction(Activity ac, View v) {

		TextView web = (TextView) v;
		String url = web.getText().toString().trim();
		// Values such as "www.example.com" carry no scheme, which a browser needs to be found.
		if (Uri.parse(url).getScheme() == null) {
			url = "http://" + url;
		}

		try {
			ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

}
