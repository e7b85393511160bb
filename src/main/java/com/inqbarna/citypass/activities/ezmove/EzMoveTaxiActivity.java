/*
 * Taxi map screen for the POI type named by the "POITypeId" extra. The action bar is titled with
 * that type's name from ModelController and offers one reload action, which calls refresh on the
 * EzMoveTaxiMapFragment in the layout. A MyException from the controller sends the user to the
 * main menu with clear-top.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.ezmove.EzMoveTaxiMapFragment;

public class EzMoveTaxiActivity extends SherlockFragmentActivity{

	private ModelController modelController;
	
	private int POITypeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ezmove_taxi_map);
		
		try {
			modelController = ModelController.getInstance();
			
			// Defaults to -1 when the extra is missing.
			POITypeId = getIntent().getIntExtra("POITypeId", -1);
			
			ActionBar actionBar = getSupportActionBar();
			
			actionBar.setTitle(modelController.getPOITypeById(POITypeId).getName());
			
			actionBar.setIcon(R.drawable.logo2);
		
		} catch (ModelController.MyException e) {
		
			//We jump to the MainMenu Activity
			Intent intent = new Intent(this.getApplicationContext(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
			
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With IF_ROOM, reload can drop into the overflow menu on narrow action bars.
		menu.add(0,R.id.reload, 1, R.string.reload).setIcon(R.drawable.reload_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		 if (item.getItemId() == R.id.reload){
	        	
	        	// The cast assumes the fragment with id ezmovekmapfragment is an
	        	// EzMoveTaxiMapFragment.
	        	EzMoveTaxiMapFragment fragment = (EzMoveTaxiMapFragment)getSupportFragmentManager().findFragmentById(R.id.ezmovekmapfragment);
	        	
	        	fragment.refresh();
	        	
	     }
		 
		// Every selection, reload included, still goes on to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}
}
