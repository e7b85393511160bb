/*
 * Draws a titled card with one clickable text row per value and leaves the tap behaviour to
 * subclasses through doAction. The first row gets a style chosen by the concrete subclass; later
 * rows that are all digits get a call icon.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inqbarna.citypass.R;

import org.json.JSONObject;

public abstract class EDICommonCard extends EDI{
	
	public EDICommonCard(JSONObject ediJson) {
		super(ediJson);
	}
	
	
	public abstract void doAction(Activity ac,View v);
		
	@Override
	public void paintAndInitCard (final Activity ac, final LinearLayout ll){
		
		View vi = ac.getLayoutInflater().inflate(R.layout.list_info, null);
		
		
		LinearLayout ficha = (LinearLayout) vi.findViewById(R.id.ficha);
		
		TextView title = (TextView) vi.findViewById(R.id.title);
		
		title.setText(getName());

		// Each row's listener passes the tapped TextView to doAction, and subclasses read the
		// value's text from it.
		for(final String stelf : getValues()){

			View telf = ac.getLayoutInflater().inflate(R.layout.telfs, null);
			TextView writeText = (TextView) telf.findViewById(R.id.telf);			
			writeText.setText(stelf);
			writeText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					doAction(ac,v);
				}
			});
			
			// Spaces are dropped before the digit test, so "93 340 40 40" becomes "933404040" and
			// matches; an empty value also matches.
			String telfNumber = stelf.replace(" ", "");
			String regexStr = "^[0-9]*$";
			
			// indexOf returns the first equal entry, so a later duplicate of the first value is
			// also styled as the first row.
			if(getValues().indexOf(stelf)==0){
				if(this instanceof EDIWeb){
					writeText.setPaintFlags(writeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					writeText.setTextColor(Color.parseColor("#0645AD"));
				
				}else if(this instanceof EDIPhone){
					writeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call, 0, 0, 0);
				}else if(this instanceof EDIMail){
					writeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail, 0, 0, 0);
				}else if(this instanceof EDIAddress){
					writeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.directions, 0, 0, 0);
				}
			}else if(telfNumber.matches(regexStr)){
				writeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call, 0, 0, 0);
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, dipToPixels(ac,3.0f), 0, 0);
			writeText.setLayoutParams(params);
			ficha.addView(telf);
		}
		
	
		ll.addView(vi);
	
		
	}
	
	/**
	 * Converts density-independent units to pixels using the screen metrics and truncates the
	 * result; at a density factor of 2, 3 dip gives 6 pixels.
	 */
	public static int dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
	
}
