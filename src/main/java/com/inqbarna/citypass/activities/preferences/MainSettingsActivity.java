/*
 * Shows the main settings from XML and makes sure the model holds parking types, POI types and
 * cities. When parking types are missing, it shows a cancellable spinner and chains asynchronous
 * ModelController requests: parking types, then POI types, then cities. Each request is started
 * only from the success callback of the one before it. The ticket field holds the request in
 * flight, so that cancel or destroy can stop it through DataSource, and the stopped flag keeps
 * later callbacks from starting the next step. A failed step posts an error dialog that finishes
 * the activity when it is dismissed.
 */
package com.inqbarna.citypass.activities.preferences;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.TutorialActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.POIType;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.datasource.DataSource;

import java.util.List;

public class MainSettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, ModelController.OnGetParkingTypesReceived,
		ModelController.OnPOITypesReceived, ModelController.OnCitiesReceived {
	protected ProgressDialog progressDialog;
	/**
	 * Handle of the request in flight. Each step replaces it when it starts the next request, so
	 * forceStop targets the latest one.
	 */
	private Object ticket;
	/**
	 * Set on cancel or destroy. Callbacks check it so no further step starts after the screen is finishing.
	 */
	private boolean stopped = false;
	/**
	 * Created with the activity, so the error dialog it runs is shown on the UI thread, and
	 * onDestroy can remove a pending post.
	 */
	private Handler handler = new Handler();
	/**
	 * Shows the server error and finishes the activity once the user dismisses it.
	 */
	private Runnable showServerError = new Runnable() {
		@Override
		public void run() {
			AlertDialog ad = new AlertDialog(MainSettingsActivity.this, R.string.server_error);
			ad.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					finish();
					
				}	
			});
			ad.show();
			// Nulling the field tells onDestroy that there is no loading left to stop.
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog = null;
			}			
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.settings);
		ab.setIcon(R.drawable.logo2);
		addPreferencesFromResource(R.xml.main_preferences);
		requestBasicData();
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.tutorial, 1, R.string.tutorial).setIcon(R.drawable.icon_tutorial).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
		case R.id.tutorial:
			Intent tutorialIntent = new Intent(this, TutorialActivity.class);
			startActivity(tutorialIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	} 
	
	
	/**
	 * Returns true only when loading was started. When parking types are already present, nothing
	 * is requested, including POI types and cities.
	 */
	private boolean requestBasicData() {
		boolean result = false;
		if (ModelController.initInstance().getParkingTypes() == null
				|| ModelController.initInstance().getParkingTypes().isEmpty()) {
			progressDialog = new ProgressDialog(this);
	 		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 		progressDialog.setMessage(getResources().getString(R.string.loading_data));
	 		progressDialog.show();
	 		stopped = false;
	 	 	// Starts the chain; onGetParkingTypeReceived continues it.
	 	 	ticket = ModelController.initInstance().getParkingType(this, true);
	 	 	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener (){

				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancel marks the chain as stopped, aborts the current request, and clears
					// the parking types. The next call to requestBasicData then finds them missing
					// and loads everything again.
					stopped = true;
					if (ticket!=null) DataSource.getInstance().forceStop(ticket);
					ModelController.initInstance().setParkingTypesNull();
					finish();	
				}	 	 		
	 	 	});
	 	 	result = true;
		}
		return result;
	}
 

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
		if (pref instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) pref;
			pref.setSummary(etp.getText());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCitiesReceived(boolean failed) {
		if(!failed){
			// Cities are the last step, so success ends loading here.
			progressDialog.dismiss();
			progressDialog = null;
		}else{
			handler.post(showServerError);	
		}
		
		
	}
	@Override
	protected void onDestroy(){
		// Removing the pending post keeps the error dialog from opening on an activity that is
		// being destroyed.
		handler.removeCallbacks(showServerError);
		// Loading still under way stops as a cancel does, so that the next instance starts it again.
		if (progressDialog != null) {
			stopped = true;
			if (ticket != null) DataSource.getInstance().forceStop(ticket);
			ModelController.initInstance().setParkingTypesNull();
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onGetParkingTypeReceived(boolean failed) {
		if(!failed){
			// Second step. It is skipped once cancel or destroy has set stopped.
			if(!stopped) ticket = ModelController.initInstance().getPOITypes(this,true);
		}else{
			handler.post(showServerError);	
		}
		
	}



	@Override
	public void onPOITypeReceived(boolean failed) {
		if(!failed){
			if(!stopped){
	 	 		// An extra POIType built from this context is added to the fetched list, and the
	 	 		// list is stored back before cities are requested.
	 	 		POIType pt = new POIType(this);
	 	 		List<POIType> work = ModelController.initInstance().getPOITypes();
	 	 		work.add(pt);
	 	 		ModelController.initInstance().setPOITypes(work);
	 	 		ticket = ModelController.initInstance().getCities(this);
			}
		}else{
			handler.post(showServerError);	
		}
		
	}
	
}
