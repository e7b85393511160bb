/*
 * Inflates the tutorial layout under an action bar with the app logo, and makes the up arrow end
 * the activity instead of opening a parent screen.
 */
package com.inqbarna.citypass.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;

/**
 * Shows the app's tutorial text. It reads no intent extras; home and back both close it.
 */
public class TutorialActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.tutorial);
		actionBar.setIcon(R.drawable.logo2);
		// Shows the up arrow, whose tap reaches onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Returns to whichever screen started this one, leaving the back stack as it is.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
