/*
 * Shows a title and a message, both passed as string resource ids, in the pop_up_two_buttons
 * layout. Its buttons get no listeners here.
 */
package com.inqbarna.citypass.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.inqbarna.citypass.R;

public class DialogTwoButtons extends Dialog {
	/**
	 * Both are resource ids, not text, and setText resolves them.
	 */
	private int message, title;

	public DialogTwoButtons(Context context, int _title, int _message) {
		super(context, R.style.MyDialog);

		message = _message;
		title = _title;

		// No-title is requested before setContentView. onCreate then fills the views that layout
		// provides.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_up_two_buttons);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(message);
		
		TextView title_tv = (TextView) findViewById(R.id.title);
		title_tv.setText(title);
	}

}
