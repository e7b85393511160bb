/*
 * Lets the user pick a travel mode for an itinerary. Each of four buttons passes its
 * Itinerary.TravelMode's mMode string to the listener set through setOnClickOkListener and then
 * dismisses the dialog. The close button only dismisses, so no mode is reported.
 */
package com.inqbarna.citypass.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.model.Itinerary;

public class ButtonDialog extends Dialog {
	
	/**
	 * Receives the travel mode sent to GetItinerary, one of the Itinerary.TravelMode values.
	 */
	public interface OnClickButtonListener{
		public void onClickOk(String mode);
	}
	
	private OnClickButtonListener mClickPositiveButtonListener;
	
	public ButtonDialog(Context context) {
		super(context, R.style.MyDialog);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView adds the content, or the
		// window rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_up_itinerary);
		
		// Each call ties one button of pop_up_itinerary to its mode, so these run after
		// setContentView.
		setMode(R.id.car, Itinerary.TravelMode.Drive);
		setMode(R.id.public_transport, Itinerary.TravelMode.PublicTransport);
		setMode(R.id.walk, Itinerary.TravelMode.Walk);
		setMode(R.id.ride, Itinerary.TravelMode.Ride);
		
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ButtonDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * The button with id buttonId reports mode. The listener has to be set through
	 * setOnClickOkListener before any tap.
	 */
	private void setMode(int buttonId, final Itinerary.TravelMode mode) {
		Button button = (Button) findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener gets the mode's string form, not the enum.
				mClickPositiveButtonListener.onClickOk(mode.mMode);
				ButtonDialog.this.dismiss();
			}
		});
	}
	
	public void setOnClickOkListener(OnClickButtonListener onClickOkListener){
		mClickPositiveButtonListener = onClickOkListener;
	}
}
