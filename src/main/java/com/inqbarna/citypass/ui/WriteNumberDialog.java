package com.inqbarna.citypass.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.inqbarna.citypass.R;

/**
 * Asks for a number (a building number, a duration...) and hands it to the listener on accept.
 */
public class WriteNumberDialog extends Dialog {

	public interface OnClickPositiveButtonListener{
		public void onClickOk(String number);
	}
	
	private OnClickPositiveButtonListener mClickPositiveButtonListener;
	
	private String title, message;
	
	public WriteNumberDialog(Context context, String _title, String _message) {
		super(context, R.style.MyDialog);
		
		title = _title;
		message = _message;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_up_write_number);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((TextView) findViewById(R.id.title)).setText(title);
		
		TextView description = (TextView) findViewById(R.id.description);
		// An empty message leaves only the title and the field.
		if (message == null || message.length() == 0) {
			description.setVisibility(View.GONE);
		} else {
			description.setText(message);
		}
		
		Button ok = (Button) findViewById(R.id.close);
		ok.setText(R.string.accept);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = ((EditText) findViewById(R.id.number)).getText().toString().trim();
				// An empty field just closes the dialog, and the listener is not called.
				if (number.length() > 0 && mClickPositiveButtonListener != null) {
					mClickPositiveButtonListener.onClickOk(number);
				}
				WriteNumberDialog.this.dismiss();
			}
		});
	}
	
	public void setOnClickOkListener(OnClickPositiveButtonListener onClickOkListener){
		mClickPositiveButtonListener = onClickOkListener;
	}
}
