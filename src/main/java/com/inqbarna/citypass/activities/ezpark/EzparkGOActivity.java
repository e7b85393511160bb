/*
 * Shows the tab_navigation layout and holds a city id for other code to set and read.
 */
package com.inqbarna.citypass.activities.ezpark;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.inqbarna.citypass.R;

public class EzparkGOActivity extends FragmentActivity{
	
	/**
	 * Stays -1 until setCurrentCityId is called.
	 */
	private int currentCityId=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_navigation);

	}
	public void setCurrentCityId(int cid){
		this.currentCityId=cid;
	}
	public int getCityId(){
		return this.currentCityId;
	}

}
