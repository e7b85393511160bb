/*
 * Mail card: tapping an address opens a chooser for sending an email to it.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class EDIMail extends EDICommonCard{

	public EDIMail(JSONObject ediJson) {
		super(ediJson);
	}

	
	@Override
	public void doAction(Activity ac,View v) {
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
	
		TextView mailView = (TextView) v;
		String address =  mailView.getText().toString();
		// The message/rfc822 type narrows the chooser to email apps; the tapped row's text is the
		// only recipient.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});

		ac.startActivity(Intent.createChooser(emailIntent, ""));
		
	}

}
