/*
 * Shows the pop_up_wheres_my_car_options layout in a title-less dialog. No listeners are attached
 * here.
 */
package com.inqbarna.citypass.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.inqbarna.citypass.R;

public class DialogWheresMyCarOptions extends Dialog {

	public DialogWheresMyCarOptions(Context context) {
		super(context, R.style.MyDialog);	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_up_wheres_my_car_options);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
