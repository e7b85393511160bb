/*
 * Hosts the incidents-list layout for the POI type named by the "POITypeId" extra, and titles the
 * action bar with that type's name from the ModelController singleton. A MyException from the
 * controller sends the user to the main menu with clear-top, and the stack trace is printed.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;

public class EzMoveSocialTrafficListIncidentsActivity extends SherlockFragmentActivity{

	
	private ModelController modelController;
	
	private int POITypeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.social_traffic_list_incidents);
		
		try {
			
			modelController = ModelController.getInstance();
			
			// The id falls back to -1 when the extra is absent.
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

}
