package com.inqbarna.citypass.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.inqbarna.citypass.R;

/**
 * A message with a single button that dismisses the dialog, so an OnDismissListener hears both
 * the button and the back key.
 */
public class AlertDialog extends Dialog {
	/**
	 * String resource id, not text.
	 */
	private int message;

	public AlertDialog(Context context, int _message) {
		super(context, R.style.MyDialog);

		message = _message;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_up_alert);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(message);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.this.dismiss();
			}
		});
	}

}
