/*
 * Trip-settings screen that hosts EzparkSelectTravelFragment. Whenever the user leaves, by Back or
 * by the search action, the activity returns RESULT_OK with the fragment's place under the "Place"
 * extra. The search action routes through onBackPressed, so both exits share one result path.
 */
package com.inqbarna.citypass.activities.ezpark;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.fragments.ezpark.EzparkSelectTravelFragment;

public class EzparkSelectTravelActivity extends SherlockFragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ezpark_select_travel);
		
		ActionBar actionBar = getSupportActionBar();
		
		// The header background drawable replaces the action bar's default background.
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.categorie_header_background));
		
		actionBar.setTitle( getResources().getString(R.string.trip_settings));
		
		actionBar.setIcon(R.drawable.logo2);
		
		actionBar.setDisplayShowCustomEnabled(true);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item is created with the settings label, then retitled to search, and it shows the
		// go icon.
		menu.add(0, R.id.settings_menu, 1, R.string.settings) .setTitle(R.string.search).setIcon(R.drawable.go_button)
		     .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		          @Override
		          public boolean onMenuItemClick(MenuItem item) {
		        	  // Going through onBackPressed sets the "Place" result before the activity
		        	  // finishes.
		        	  EzparkSelectTravelActivity.this.onBackPressed();
		            return false;
		          }
		     })  
		     .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return true;
	}
	@Override
	public void onBackPressed(){
		// The result is set before super.onBackPressed, because a result set after the activity
		// finishes would not reach the caller.
		EzparkSelectTravelFragment selectTravel = (EzparkSelectTravelFragment)getSupportFragmentManager().findFragmentById(R.id.ezparkSelectTravel);
		Intent returnIntent = new Intent();
		  returnIntent.putExtra("Place",selectTravel.getPlace());
		  setResult(RESULT_OK,returnIntent);     
		super.onBackPressed();
	}
}
