/*
 * Fixed parking-info screen that inflates poitype_detail_info and sets a string-resource title and
 * the app logo; it reads no extras.
 */
package com.inqbarna.citypass.activities.ezpark;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;

public class EzparkInfoActivity extends SherlockFragmentActivity{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.poitype_detail_info);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.parking_info);
		actionBar.setIcon(R.drawable.logo2);
	}

}
