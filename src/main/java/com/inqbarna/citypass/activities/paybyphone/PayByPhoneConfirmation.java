/*
 * Shows the pay-by-phone confirmation layout as an action-bar activity; it only sets the content
 * view and keeps no state.
 */
package com.inqbarna.citypass.activities.paybyphone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.inqbarna.citypass.R;

public class PayByPhoneConfirmation extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_phone_confirmation);

	}

}
