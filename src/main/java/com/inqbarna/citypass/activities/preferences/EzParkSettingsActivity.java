/*
 * Builds the parking settings screen in code. One category holds a link to the on-street parking
 * settings, one checkbox for each parking POI type supplied by ModelController, and an autorefresh
 * checkbox. A second category links to the pay-by-phone settings activity. Each checkbox has a
 * key, so its value is stored in the shared preferences under that key. If the model cannot supply
 * parking types, the main menu is brought forward and the screen is still built from whatever was
 * added.
 */
package com.inqbarna.citypass.activities.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.POIType;

public class EzParkSettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = this.getSupportActionBar();
		ab.setTitle(R.string.settings);
		ab.setIcon(R.drawable.logo2);
		// The hierarchy is built in code because the number of parking checkboxes depends on the
		// POI types known at runtime.
		setPreferenceScreen(createPreferenceHierarchy());
	}
	private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

        {
            // Inline preferences
            PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
            inlinePrefCat.setTitle(R.string.parking_spot_availability);
            root.addPreference(inlinePrefCat);
            
            PreferenceScreen onStreetParking = this.getPreferenceManager().createPreferenceScreen(this);
            // Because this entry has an intent, tapping it starts the other activity rather than
            // opening a nested screen.
            Intent intent = new Intent(this,OnStreetParkingSettingsActivity.class);
            onStreetParking.setIntent(intent);
            onStreetParking.setLayoutResource(R.layout.texts_pref);
            onStreetParking.setTitle(R.string.settings_on_street_parking);
            inlinePrefCat.addPreference(onStreetParking);
            try {
				// Each type gives one checkbox keyed by the type's own preference key, so the
				// user's choice is stored separately for each type.
				for (POIType pt : ModelController.getInstance().getParkingPOITypes()){
				      CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
				      checkboxPref.setKey(pt.getPreferenceKey());
				      checkboxPref.setTitle(pt.getName());
				      checkboxPref.setChecked(true);
				      checkboxPref.setLayoutResource(R.layout.texts_pref);
				      checkboxPref.setWidgetLayoutResource(R.layout.custom_checkbox);
				      inlinePrefCat.addPreference(checkboxPref);
				}
			} catch (ModelController.MyException e) {
				// On failure, the category keeps only the checkboxes added before the exception.
				// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing main menu. This
				// method still goes on to add autorefresh and the services category, and returns
				// the screen.
				Intent intent2 = new Intent(getApplicationContext(),MainMenuActivity.class);
				intent2.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
				e.printStackTrace();
			}
            CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
            // Autorefresh starts unchecked, unlike the per-type checkboxes.
            checkboxPref.setKey("autorefresh");
            checkboxPref.setTitle(R.string.autorefresh);
            checkboxPref.setChecked(false);
            checkboxPref.setLayoutResource(R.layout.texts_pref);
		    checkboxPref.setWidgetLayoutResource(R.layout.custom_checkbox);
            inlinePrefCat.addPreference(checkboxPref);
        }
        
        {
            // Services
            PreferenceCategory payByPhonePref = new PreferenceCategory(this);
            payByPhonePref.setTitle(R.string.services);
            root.addPreference(payByPhonePref);
            
            Intent intent = new Intent(this,PayByPhoneSettingsActivity.class);
            PreferenceScreen payByPhoneScreenPref = this.getPreferenceManager().createPreferenceScreen(this);
            payByPhoneScreenPref.setIntent(intent);
            payByPhoneScreenPref.setLayoutResource(R.layout.texts_pref);
            payByPhoneScreenPref.setTitle(R.string.pay_by_phone);
    		payByPhonePref.addPreference(payByPhoneScreenPref);
            
        }

        return root;
    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Shows the current value as the summary: the selected entry's label for a list, and the
		// raw text for a text field. Other preference types, and keys with no preference on this
		// screen (findPreference returns null, which fails both instanceof checks), are left
		// unchanged.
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
	public void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
