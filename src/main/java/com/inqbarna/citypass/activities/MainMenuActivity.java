package com.inqbarna.citypass.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;

/**
 * Main menu screen. The hosted MainMenuFragment adds the settings action and enables the EzPark,
 * EzMove and pay-by-phone buttons once the configuration arrives. Other screens come back here
 * with FLAG_ACTIVITY_CLEAR_TOP.
 */
public class MainMenuActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The main_menu layout holds the MainMenuFragment.
		setContentView(R.layout.main_menu);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setIcon(R.drawable.logo2);
	}

}
