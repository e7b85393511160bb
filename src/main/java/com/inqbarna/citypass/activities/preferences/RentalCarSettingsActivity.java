/*
 * Builds the rental settings screen from the filters of one POI type. The type id and a map flag
 * arrive as intent extras, set by getCallingIntent. Each boolean filter becomes a checkbox under
 * the vehicles category. Each value of each multichoice filter becomes a checkbox under the
 * companies category, keyed by the value itself. When the map flag is set, the action bar offers a
 * shortcut to the rental map. If the type cannot be looked up, the main menu is brought forward
 * and no screen is set.
 */
package com.inqbarna.citypass.activities.preferences;

import android.content.Context;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveRentalMapFragmentActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.Filter;
import com.inqbarna.citypass.model.POIType;

public class RentalCarSettingsActivity extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Codes compared with Filter.getFilterType(). Only the boolean and multichoice codes produce
	 * entries on this screen.
	 */
	public static final int FILTER_MULTICHOICE = 0;
	public static final int FILTER_BOOLEAN = 1;
	public static final int FILTER_DURATION = 2;
	
	private POIType poiType;
	private boolean showMap = false;

	/**
	 * Builds the intent this activity expects. The extra names must match the ones read in
	 * onCreate, or the defaults apply: no map and id -1.
	 */
	public static Intent getCallingIntent(Context c, boolean hasMap, int POITypeId) {
		Intent i = new Intent(c, RentalCarSettingsActivity.class);
		i.putExtra("showMap", hasMap);
		i.putExtra("poiId", POITypeId);
		return i;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is built after onCreate has read showMap, so the flag is already set here.
		if (showMap)menu.add(Menu.NONE, R.id.show_map, 1, R.string.show_map).setIcon(R.drawable.go_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.show_map:
			Intent intent = new Intent(this, EzMoveRentalMapFragmentActivity.class);
            // The map opens on POIType.RENTAL, whatever id this screen was started with.
            intent.putExtra("POITypeId", POIType.RENTAL);      
            startActivity(intent);
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = this.getSupportActionBar();
		ab.setTitle(R.string.settings);
		ab.setIcon(R.drawable.logo2);
        showMap = getIntent().getBooleanExtra("showMap", false);
        // Falls back to -1 when the extra is missing. What that id resolves to is decided by
        // ModelController.
        int poiTypeId = getIntent().getIntExtra("poiId", -1);
        try {
			poiType = ModelController.getInstance().getPOITypeById(poiTypeId);
			// Placed inside the try, so no screen is built when the lookup throws.
			setPreferenceScreen(createPreferenceHierarchy());
		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getApplicationContext(),MainMenuActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = this.getPreferenceManager()
				.createPreferenceScreen(this);

		{
			// Inline preferences
			PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
			inlinePrefCat.setTitle(R.string.settings_rental_vehicles);
			root.addPreference(inlinePrefCat);

			for (Filter f : poiType.getFilters()) {
				if (f.getFilterType() == FILTER_BOOLEAN) {
					CheckBoxPreference checkboxPref = new CheckBoxPreference(
							this);
					checkboxPref.setKey(f.getPreferenceKey());
					checkboxPref.setTitle(f.getName());
					checkboxPref.setChecked(true);
					checkboxPref.setLayoutResource(R.layout.texts_pref);
					checkboxPref
							.setWidgetLayoutResource(R.layout.custom_checkbox);
					inlinePrefCat.addPreference(checkboxPref);
				}
			}
		}
		{
			// Inline preferences
			PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
			inlinePrefCat.setTitle(R.string.settings_rental_companies);
			root.addPreference(inlinePrefCat);

			for (Filter f : poiType.getFilters()) {
				if (f.getFilterType() == FILTER_MULTICHOICE) {
					for(String s : f.getValue()){
						CheckBoxPreference checkboxPref = new CheckBoxPreference(
								this);
						// The value string itself is the key. Equal values in two multichoice
						// filters therefore share one stored setting.
						checkboxPref.setKey(s);
						checkboxPref.setTitle(s);
						checkboxPref.setChecked(true);
						checkboxPref.setLayoutResource(R.layout.texts_pref_cb);
						checkboxPref
						.setWidgetLayoutResource(R.layout.custom_checkbox_left);
						inlinePrefCat.addPreference(checkboxPref);
					}
				}
			}
		}
		return root;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Same summary refresh as the other settings screens: the entry label for lists and the
		// text for text fields. Anything else is ignored.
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
		// Goes through the preference manager, which exists even when onCreate set no screen after
		// a failed lookup.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
