/*
 * Hosts the destination picker as two tabs, streets and POIs, together with a city spinner. Each
 * tab switch puts a new picker fragment into that tab's content view, tagged with the tab's tag.
 * The spinner lists an "any" entry with id -1 followed by the cities from ModelController, and
 * starts on the city with id 1 when present. Choosing a city stores its id on EzparkGOActivity and
 * refilters the visible tab's fragment with the text in that tab's search field.
 */
package com.inqbarna.citypass.fragments.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkGOActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.CPCity;

import java.util.ArrayList;
import java.util.List;

public class EzparkGOTabFragment extends Fragment implements TabHost.OnTabChangeListener {
	/**
	 * These tags name the tabs and also tag the fragments, which the spinner finds again with
	 * findFragmentByTag.
	 */
	public static final String TAB_ADDRESS = "adress";
	public static final String TAB_POIS = "POIs";

	private TabHost mTabHost;
	/**
	 * 0 is the streets tab and 1 the POIs tab; onTabChanged keeps this in step.
	 */
	private int mCurrentTab = 0;
	private int currentCityId=-1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_go_screen, container, false);

		mTabHost = (TabHost)view.findViewById(android.R.id.tabhost);
		setupTabs(view);
		initFilterSpinner(view);

		return view;
	}

	/**
	 * Returns the index of the first city with id 1, or 0, the "any" entry, when there is none.
	 * For example, [any(-1), city 4, city 1] gives 2.
	 */
	private int getPosNice(List<CPCity> cities) {
		int cityIdNice=1;
		for (CPCity cpCity : cities) {
			if(cpCity.getCityId()==cityIdNice){
				return cities.indexOf(cpCity);
			}
		}
		return 0;
	}


	private void initFilterSpinner(final View v){
		// A placeholder entry whose id -1 makes the adapter filter skip the city check.
		final CPCity city = new CPCity();
		city.setCityId(-1);

		city.setCityName(getActivity().getResources().getString(R.string.any));
		final List<CPCity> listCities = new ArrayList<CPCity>();
		listCities.add(city);
		try {
			List<CPCity> cities_data = ModelController.getInstance().getCities();
			listCities.addAll(cities_data);
			// ArrayAdapter shows each city through its toString.
			ArrayAdapter<CPCity> saa = new ArrayAdapter<CPCity>(getActivity(), R.layout.list_item, listCities);
			final Spinner cities = (Spinner)v.findViewById(R.id.city);
			saa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cities.setAdapter(saa);
			cities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The id is stored on the activity too; then the visible tab's list is
					// re-filtered with the text typed in that tab's search field.
					currentCityId = listCities.get(position).getCityId();
					((EzparkGOActivity)getActivity()).setCurrentCityId(currentCityId);
					// Each tab has its own search field, so the text is read from inside tab_1 or
					// tab_2. The fragment must already be in place under its tag.
					if ( mCurrentTab == 0 ) {
						((EzparkBaseGOFragment)getActivity().getSupportFragmentManager()
								.findFragmentByTag(TAB_ADDRESS)).filter(((EditText) v.findViewById(R.id.tab_1).
										findViewById(R.id.address_et)).getText().toString(),
										currentCityId);						
					}
					else{
						((EzparkBaseGOFragment)getActivity().getSupportFragmentManager()
							.findFragmentByTag(TAB_POIS)).filter(((EditText) v.findViewById(R.id.tab_2).
									findViewById(R.id.address_et)).getText().toString(), currentCityId);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			// Selecting the default position goes through the listener above, so the default city
			// id also reaches the activity.
			cities.setSelection(getPosNice(listCities));

		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getActivity(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);            
			startActivity(intent);
			e.printStackTrace();
		}
	}


	private void setupTabs(View v) {
		mTabHost.setup();
		mTabHost.addTab(newTab(v, TAB_ADDRESS, R.string.streets, R.id.tab_1));
		mTabHost.addTab(newTab(v, TAB_POIS, R.string.pois, R.id.tab_2));
	}

	/**
	 * The indicator is inflated against the tab widget for its layout parameters, but not attached
	 * to it; the tab content is an existing view id.
	 */
	private TabHost.TabSpec newTab(View v, String tag, int labelId, int tabContentId) {

		View indicator = LayoutInflater.from(
				getActivity()).inflate(R.layout.tab,
				(ViewGroup) v.findViewById(android.R.id.tabs),
				false);
		((TextView) indicator.findViewById(R.id.text)).setText(labelId);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// manually start loading stuff in the first tab
		setRetainInstance(true);
		// Setting the tab that is already current does not fire onTabChanged, which is why the
		// first tab is filled by the direct updateTab call. setRetainInstance keeps mCurrentTab
		// across configuration changes.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);
		updateTab(TAB_ADDRESS, R.id.tab_1);
	}

	/**
	 * Each call puts a new fragment in place, so switching tabs drops the earlier search text and
	 * list, which are then read again from the cache or fetched. A tag other than the two
	 * constants does nothing.
	 */
	private void updateTab(String tabId, int placeholder) {
		if(tabId.equals(TAB_ADDRESS)){
			Fragment fragment = new EzparkGOByStreetAndNumberFragment();
			getActivity().getSupportFragmentManager().
			beginTransaction().replace(placeholder, fragment, tabId).commit();			
		}else if(tabId.equals(TAB_POIS)){
			Fragment fragment = new EzparkGOByPOIFragment();
			getActivity().getSupportFragmentManager().
			beginTransaction().replace(placeholder, fragment, tabId).commit();
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if (TAB_ADDRESS.equals(tabId)) {
			updateTab(tabId, R.id.tab_1);
			mCurrentTab = 0;
		}else if(TAB_POIS.equals(tabId)){
			updateTab(tabId, R.id.tab_2);
			mCurrentTab = 1;
		}
	}
}
