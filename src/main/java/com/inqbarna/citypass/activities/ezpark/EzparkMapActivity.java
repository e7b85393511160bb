package com.inqbarna.citypass.activities.ezpark;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.preferences.EzParkSettingsActivity;
import com.inqbarna.citypass.fragments.BaseMapFragment;
import com.inqbarna.citypass.fragments.ezpark.EzParkMapFragment;

/**
 * EzPark map screen, opened from the main menu. It hosts EzParkMapFragment, whose own "go to my
 * position" button is hidden, so the action bar offers it together with the trip settings, the
 * EzPark settings and a reload.
 */
public class EzparkMapActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ezpark_map layout holds the EzParkMapFragment.
		setContentView(R.layout.ezpark_map);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.ezPark);
		actionBar.setIcon(R.drawable.logo2);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop; the map fragment logs its events within it.
		FlurryAgent.onStartSession(this, CityPassApplication.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private EzParkMapFragment getMapFragment() {
		return (EzParkMapFragment) getSupportFragmentManager().findFragmentById(R.id.ezparkmapfragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.go_to_myposition, 1, R.string.my_position).setIcon(R.drawable.my_position_icon)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.id.select_travel, 2, R.string.trip_settings).setIcon(R.drawable.trip_settings_icon)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.id.settings_menu, 3, R.string.settings).setIcon(R.drawable.settings_icon)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, R.id.reload, 4, R.string.reload).setIcon(R.drawable.reload_icon)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	/**
	 * The trip settings and the EzPark settings are started from the fragment, so their results
	 * reach BaseMapFragment.onActivityResult under SELECT_TRAVEL and SETTINGS.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		EzParkMapFragment fragment = getMapFragment();
		switch (item.getItemId()) {
		case R.id.go_to_myposition:
			// The user's pin exists only after the first location fix.
			if (fragment.markerMyPos != null) {
				fragment.goToMyPosition();
			}
			return true;
		case R.id.select_travel:
			Intent selectTravel = new Intent(this, EzparkSelectTravelActivity.class);
			fragment.startActivityForResult(selectTravel, BaseMapFragment.SELECT_TRAVEL);
			return true;
		case R.id.settings_menu:
			Intent settings = new Intent(this, EzParkSettingsActivity.class);
			fragment.startActivityForResult(settings, BaseMapFragment.SETTINGS);
			return true;
		case R.id.reload:
			fragment.refresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
