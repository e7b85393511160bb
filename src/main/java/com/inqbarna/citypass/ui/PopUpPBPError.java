/*
 * Shows a PBP error code as a dialog, with message and title strings found by resource name. The
 * "forgot password" button stays visible only for code 304, where it opens a PIN-retrieval page in
 * a browser. Close dismisses the dialog and then notifies an optional CloseClick listener.
 */
package com.inqbarna.citypass.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.inqbarna.citypass.R;

public class PopUpPBPError extends Dialog {

	private int errorCode;
	private Activity ac;

	public interface CloseClick {
		void onCloseClicked();
	}

	private CloseClick listener;
	
	public PopUpPBPError(Activity ac, int error) {
		super(ac, R.style.MyDialog);
		errorCode = error;
		this.ac = ac;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the two-button layout; onCreate relabels and rewires its buttons.
		setContentView(R.layout.pop_up_two_buttons);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tv = (TextView) findViewById(R.id.text);

		// 0 means no string exists for this code, and the text view then keeps the layout's text.
		int messageErrorId = getMessageError(errorCode);

		if (messageErrorId != 0) {
			tv.setText(getMessageError(errorCode));
		}
		
		TextView title_tv = (TextView) findViewById(R.id.title);
		// Falls back to the generic pbp_error title when no code-specific title exists.
		if (getTitleError(errorCode) == 0) {
			title_tv.setText(R.string.pbp_error);
		} else {
			title_tv.setText(getTitleError(errorCode));	
		}

		
		((Button) findViewById(R.id.remember_pass)).setText(R.string.forgot_passwd);
		((Button) findViewById(R.id.close)).setText(R.string.close);
		
		if (errorCode == 304) {
			findViewById(R.id.remember_pass).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("https://secure.paybyphone.com/partner/retrievepin");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					ac.startActivity(intent);
					PopUpPBPError.this.dismiss();
				}
			});	
		} else {
			findViewById(R.id.remember_pass).setVisibility(View.GONE);
		}
		
		
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUpPBPError.this.dismiss();
				// The listener is optional and runs after dismiss.
				if (listener != null) {
					listener.onCloseClicked();
				}
			}
		});
		
	}
	
	public void setCloseListener(CloseClick listener) {
		this.listener = listener;
	}
	
	/**
	 * getIdentifier returns 0 when no string of that name exists in the package.
	 */
	private int getStringResourceByName(String aString) {
		String packageName = ac.getPackageName();
		return ac.getResources().getIdentifier(aString, "string", packageName);
	}
	
	private int getMessageError(int errorCode) {
		String errorCodeString = errorCode + "";
		// Resource names cannot hold '-', so negative codes use 'x': -5 becomes "PBP_ERR_x5", and
		// 304 becomes "PBP_ERR_304".
		errorCodeString = errorCodeString.replace("-", "x");
		errorCodeString = "PBP_ERR_" + errorCodeString;
		return getStringResourceByName(errorCodeString);
	}
	
	private int getTitleError(int errorCode) {
		String errorCodeString = errorCode + "";
		errorCodeString = errorCodeString.replace("-", "x");
		// Same naming with a TITLE part: 304 gives "PBP_ERR_TITLE_304".
		errorCodeString = "PBP_ERR_TITLE_" + errorCodeString;
		return getStringResourceByName(errorCodeString);
	}

}
