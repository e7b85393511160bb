/*
 * Shows the info layout for one POI type, titled with the info string and the type's name.
 * getCallingIntent packs the type id and a showMap flag; when the flag is set, a map item opens
 * EzMoveTaxiActivity for the same type.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.POIType;

public class EzMoveInfoActivity extends SherlockFragmentActivity{

	private POIType poiType;
	private boolean showMap = false;
	
	/**
	 * The id goes under "POIType", the key onCreate reads; EzMoveTaxiActivity is instead given
	 * "POITypeId".
	 */
	public static Intent getCallingIntent(Context c, boolean showMap, int poiId){
		Intent i = new Intent(c, EzMoveInfoActivity.class);
		
		i.putExtra("showMap", showMap);
		i.putExtra("POIType", poiId);
		
		return i;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// showMap is assigned in onCreate only after poiType has loaded, so whenever this item
		// exists poiType is set for onOptionsItemSelected.
		if (showMap){
			MenuItem item = menu.add(0, R.id.show_map, 1, R.string.show_map).setIcon(R.drawable.go_map);
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
        switch (item.getItemId()) {         
        	case R.id.show_map: { 
                Intent i = new Intent(this, EzMoveTaxiActivity.class);
                i.putExtra("POITypeId", poiType.getId());
                startActivity(i);
        		result = true;
        		break;
        	}
        	default : {
        		result = super.onOptionsItemSelected(item);
        		break;
        	}
        }
        
        return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {			
			// A missing extra yields -1; if MyException is thrown here, showMap stays false and no
			// content view is set.
			poiType = ModelController.getInstance(). getPOITypeById(getIntent().getIntExtra("POIType", -1));

			final ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(getResources().getString(R.string.info) + " " + poiType.getName());
			actionBar.setIcon(R.drawable.logo2);

			setContentView(R.layout.ezmove_info);
			
			showMap = getIntent().getBooleanExtra("showMap", false);
			

		} catch (ModelController.MyException e) {
			//TODO: la lista de tipos no esta inicializada
			Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
			// Type list not ready: return to MainMenuActivity, clearing the stack above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}
	}
	
}
