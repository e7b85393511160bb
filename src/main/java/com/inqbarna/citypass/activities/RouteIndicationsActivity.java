/*
 * Shows the route_indications layout under an action bar whose title display is turned off; the
 * title is still set to the route_indications string and the icon to logo2.
 */
package com.inqbarna.citypass.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;

public class RouteIndicationsActivity extends SherlockFragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_indications);
		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setTitle(R.string.route_indications);
        actionBar.setIcon(R.drawable.logo2);

	}
}
