/*
 * Lists the extra info of the POI type whose id comes from the activity's "POIType" intent extra,
 * letting each EDI paint its own card into the inflated layout's info container.
 */
package com.inqbarna.citypass.fragments.ezmove;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.EDI;
import com.inqbarna.citypass.model.POIType;

public class EzMoveInfoFragment extends SherlockFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.ezmove_info_fragment, null);
		POIType POI = ModelController.initInstance().getPOITypeById(getActivity().getIntent().getIntExtra("POIType", -1));
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.info);
		
		// Cleared first so only the cards added below end up in the container.
		ll.removeAllViews();
		for(EDI edi:POI.getExtraInfo()){
			edi.paintAndInitCard(getActivity(), ll);
		}
		
		return view;
	}

}
