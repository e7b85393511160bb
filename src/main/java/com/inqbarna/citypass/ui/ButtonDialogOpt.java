/*
 * Title-less dialog that offers two routing choices. Each choice reports "distance" or "time" to
 * the OnClickButtonListener and then dismisses the dialog. The close button dismisses without
 * calling the listener.
 */
package com.inqbarna.citypass.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.inqbarna.citypass.R;

public class ButtonDialogOpt extends Dialog {
	
	public interface OnClickButtonListener{
		public void onClickOk(String option);
	}
	
	/**
	 * Must be set through setOnClickOkListener before the user taps an option; otherwise the click
	 * throws a NullPointerException.
	 */
	private OnClickButtonListener mClickPositiveButtonListener;
	
	/**
	 * Holds the last option chosen.
	 */
	private String opt;
	
	public ButtonDialogOpt(Context context) {
		super(context, R.style.MyDialog);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_up_itinerary_opt);
		
		Button shortest = (Button) findViewById(R.id.shortest);
		shortest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				opt = "distance"; 
				// The listener runs before dismiss, so it sees the dialog still showing.
				mClickPositiveButtonListener.onClickOk(opt);
				ButtonDialogOpt.this.dismiss();
			}
		});
		
		Button fastest = (Button) findViewById(R.id.fastest);
		fastest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				opt = "time"; 
				mClickPositiveButtonListener.onClickOk(opt);
				ButtonDialogOpt.this.dismiss();
			}
		});
		
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ButtonDialogOpt.this.dismiss();
			}
		});
	}
	
	public void setOnClickOkListener(OnClickButtonListener onClickOkListener){
		mClickPositiveButtonListener=onClickOkListener;
	}
}
