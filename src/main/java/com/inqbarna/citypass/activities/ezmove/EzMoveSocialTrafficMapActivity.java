/*
 * Map screen for social-traffic incidents of one POI type; the fragment with id social_traffic
 * does the map work. The action bar carries list, reload and my-position items. List opens the
 * list activity for the same type; reload and my-position call refresh or goToMyPosition on that
 * fragment. Incident reports that arrive through ReportIncident are forwarded to the same
 * fragment. A Flurry session spans the activity from onStart to onStop.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.inqbarna.citypass.CityPassApplication;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.ezmove.EzMoveSocialMapTrafficFragment;
import com.inqbarna.citypass.interfaces.ReportIncident;

public class EzMoveSocialTrafficMapActivity extends SherlockFragmentActivity implements ReportIncident{
	
	private ModelController modelController;
	
	private int POITypeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_traffic_map);
		
		try {
			modelController = ModelController.getInstance();
			
			// The id is kept in a field because the list action later forwards it.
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
		
		
		// All three items are always shown in the action bar rather than in the overflow.
		menu.add(0,R.id.list, 1, R.string.list).setIcon(R.drawable.list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(0,R.id.reload, 1, R.string.reload).setIcon(R.drawable.reload_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		 menu.add(0, R.id.go_to_myposition, 1, R.string.my_position).setIcon(R.drawable.options_bar_around_me).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		

		return true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with onEndSession in onStop, so the session covers only the time the activity is
		// visible.
		FlurryAgent.onStartSession(this, CityPassApplication.FLURRY_KEY);
	}
	
	@Override
	protected void onStop()
	{
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		int id = item.getItemId();
        if (id == R.id.list) {
        	
        	Intent intent = new Intent(this,EzMoveSocialTrafficListActivity.class);
        	// Passes the same type id on, so the list activity titles itself with the same POI
        	// type.
        	intent.putExtra("POITypeId", POITypeId);
    		startActivity(intent);
        }else if (id == R.id.reload){
        	
        	// The fragment is looked up each time, and the cast assumes the fragment with this id
        	// is an EzMoveSocialMapTrafficFragment.
        	EzMoveSocialMapTrafficFragment fragment = (EzMoveSocialMapTrafficFragment) getSupportFragmentManager().findFragmentById(R.id.social_traffic);
        	
        	fragment.refresh();
        	
        }else if (id ==  R.id.go_to_myposition){
        	
        	EzMoveSocialMapTrafficFragment fragment = (EzMoveSocialMapTrafficFragment) getSupportFragmentManager().findFragmentById(R.id.social_traffic);
        	
        	fragment.goToMyPosition();
        	
        }
        // Even after handling an item, the call still reaches the superclass, and its result is
        // what this method returns.
        return super.onMenuItemSelected(featureId, item);
	}
	
	
	@Override
	public void reportIncident(int cat,int subcat,Uri imageUri) {
		
		// Category, subcategory and image Uri are passed through to the map fragment unchanged.
		EzMoveSocialMapTrafficFragment fragment = (EzMoveSocialMapTrafficFragment) getSupportFragmentManager().findFragmentById(R.id.social_traffic);
		
		fragment.reportIncident(cat, subcat,imageUri);
		
	}
	
	
	

}
