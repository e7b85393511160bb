package com.inqbarna.citypass.activities.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.ParkingType;

import java.util.List;

/**
 * On-street parking settings, opened from EzParkSettingsActivity: one checkbox per parking type,
 * stored under the type's preference key ("parking_type_<id>"), which ParkingTypeController reads
 * to decide which types are listed and sent as the map filter.
 */
public class OnStreetParkingSettingsActivity extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = this.getSupportActionBar();
		ab.setTitle(R.string.settings);
		ab.setIcon(R.drawable.logo2);
		// Without loaded parking types there is nothing to show, so the user is sent to the main
		// menu and no preference screen is set.
		try {
			List<ParkingType> parkingTypes = ModelController.getInstance().getParkingTypes();
			if (parkingTypes != null) {
				setPreferenceScreen(createPreferenceHierarchy(parkingTypes));
			} else {
				goToMainMenu();
			}
		} catch (ModelController.MyException e) {
			goToMainMenu();
			e.printStackTrace();
		}
	}

	private void goToMainMenu() {
		Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private PreferenceScreen createPreferenceHierarchy(List<ParkingType> parkingTypes) {
		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.settings_on_street_parking);
		root.addPreference(inlinePrefCat);

		for (ParkingType pt : parkingTypes) {
			CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
			// Same key and default (shown) as ParkingTypeController.showParkingType.
			checkboxPref.setKey(pt.getPreferenceKey());
			checkboxPref.setTitle(pt.getName());
			checkboxPref.setDefaultValue(true);
			checkboxPref.setLayoutResource(R.layout.texts_pref);
			checkboxPref.setWidgetLayoutResource(R.layout.custom_checkbox);
			inlinePrefCat.addPreference(checkboxPref);
		}

		return root;
	}
}
