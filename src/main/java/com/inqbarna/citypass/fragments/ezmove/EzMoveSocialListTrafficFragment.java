/*
 * Shows a list of traffic incidents on a social traffic background.
 */
package com.inqbarna.citypass.fragments.ezmove;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.adapters.IncidentsAdapter;

public class EzMoveSocialListTrafficFragment extends SherlockFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.social_traffic_list_fragment, null);
		
		ListView lv = (ListView) view.findViewById(R.id.listview);
		IncidentsAdapter ia = new IncidentsAdapter(getActivity(), false);
		lv.setAdapter(ia);
		lv.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_social_traffic));
		// The adapter itself handles row taps, so click behaviour lives in IncidentsAdapter.
		lv.setOnItemClickListener(ia);
		
		return view;
	}
}
