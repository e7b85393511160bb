/*
 * Shows the pay-by-phone account settings from XML. The user id and car plate text fields show
 * their stored values as summaries. Four link entries open external web pages for registration,
 * PIN retrieval, terms and card change. While the activity is resumed it listens for preference
 * changes: it refreshes text summaries, and it clears the car plate whenever the user id changes.
 */
package com.inqbarna.citypass.activities.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.inqbarna.citypass.R;

public class PayByPhoneSettingsActivity extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.settings);
		ab.setIcon(R.drawable.logo2);
		// Keeps the soft keyboard from opening on its own when the screen appears.
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		addPreferencesFromResource(R.xml.pay_by_phone);
		EditTextPreference etp = (EditTextPreference) this
				.findPreference("user_id");
		// The initial summary is set here because the change listener only reports later edits.
		etp.setSummary(etp.getText());
		etp.getEditText().setHint("+33-XXXXXXXXX");

		// ACTION_VIEW with an https URI lets the system choose a browser. Each link entry starts
		// its intent when tapped instead of opening a sub-screen.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://secure.paybyphone.com/partner/register"));
		PreferenceScreen regScreen = (PreferenceScreen) findPreference("register");
		regScreen.setIntent(intent);
		
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://secure.paybyphone.com/partner/retrievepin"));
		PreferenceScreen forgotenScreen = (PreferenceScreen) findPreference("forgoten_pass");
		forgotenScreen.setIntent(intent);
		
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://secure.paybyphone.com/partner/terms"));
		PreferenceScreen termsAndCond = (PreferenceScreen) findPreference("terms_and_conditions");
		termsAndCond.setIntent(intent);
		
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://secure.paybyphone.com/partner/account/change-card"));
		PreferenceScreen creditCardChange = (PreferenceScreen) findPreference("credit_card_change");
		creditCardChange.setIntent(intent);
		
		
		 
		EditTextPreference carT = (EditTextPreference) this
				.findPreference("car_plate");
		carT.setSummary(carT.getText());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
		Preference pref = findPreference(key);
		EditTextPreference etp;
		if (pref instanceof EditTextPreference) {
			etp = (EditTextPreference) pref;
			pref.setSummary(etp.getText());
			EditTextPreference carT;
			// Changing the user id empties the stored car plate and its summary, so a plate
			// entered for one account is not kept for another.
			if (key.equals("user_id")) {
				carT = (EditTextPreference) this.findPreference("car_plate");
				carT.setText("");
				carT.setSummary("");
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so edits are only reported while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

}
