package com.inqbarna.citypass.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.inqbarna.citypass.R;

import org.json.JSONObject;

public class EDIPhone extends EDICommonCard{

	public EDIPhone(JSONObject ediJson) {
		super(ediJson);
	}

	@Override
	public void doAction(final Activity ac,View v) {
		
		final TextView telf = (TextView) v;
		
		try {
			// parseLong serves only as a digits check, so that a number with a country prefix
			// such as +34 933 404 040 fits. Non-numeric text throws, and the tap then does nothing.
			String digits = telf.getText().toString().replace(" ", "");
			Long.parseLong(digits);
			
			new AlertDialog.Builder(ac)
		    .setTitle(R.string.call)
		    .setMessage(R.string.call_phone)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(ac.getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {

		            Intent callIntent = new Intent(Intent.ACTION_CALL);
		            // Dials the displayed text with its spaces kept. ACTION_CALL needs the
		            // CALL_PHONE permission.
		            callIntent.setData(Uri.parse("tel:"+telf.getText().toString()));
		            ac.startActivity(callIntent);
		        }})
		     .setNegativeButton(R.string.cancel, null).show();
		} catch (NumberFormatException e) {
			
		}


		
		
		
	}

}
