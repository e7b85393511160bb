package com.inqbarna.citypass.fragments.ezmove;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficIncidentDetail;
import com.inqbarna.citypass.adapters.ListIncidentsAdapter;
import com.inqbarna.citypass.model.Incident;

/**
 * The incidents of one category, whose id comes in the host intent's "id" extra (-1 for all of
 * them, as IncidentsAdapter sends for its first row). A tap opens the incident's detail.
 */
public class EzMoveSocialListIncidentsFragment extends SherlockListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		int id = getActivity().getIntent().getIntExtra("id", -1);
		setListAdapter(new ListIncidentsAdapter(getActivity(), id));
		getListView().setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.background_social_traffic));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The same extra the map's info window sends.
		Intent i = new Intent(getActivity(), EzMoveSocialTrafficIncidentDetail.class);
		i.putExtra("incident", (Incident) getListAdapter().getItem(position));
		startActivity(i);
	}
}
