/*
 * Shows extra images for parking POI types. After the layout is inflated, onActivityCreated scans
 * ModelController's POI types and passes each parking-category type's EDI list to paintInfo.
 * paintInfo adds one titled image row per image URL to info_layout. Tapping an image opens
 * EzparkShowPhotoActivity with that URL, and a model failure sends the user back to
 * MainMenuActivity.
 */
package com.inqbarna.citypass.fragments.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkShowPhotoActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.EDI;
import com.inqbarna.citypass.model.EDIImage;
import com.inqbarna.citypass.model.POIType;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ParkingInfoFragment extends SherlockFragment {

	/**
	 * POI type category whose extra info this fragment displays.
	 */
	private final static int CATEGORY_PARKING = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.poitype_detail_info_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			ModelController mc = ModelController.getInstance();
			List<POIType> POITypes =mc.getPOITypes();
		
			// Every matching type is painted, so several parking-category types append their rows
			// one after another into the same layout.
			for(POIType poit: POITypes){
				// getView is non-null here because onCreateView has already returned the inflated
				// layout.
				if(poit.getCategory() == CATEGORY_PARKING)
					paintInfo(poit.getExtraInfo(), getView());
			}
		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getActivity(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}		
	}
	
	private void paintInfo(List<EDI> info, View v){
		
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.info_layout);
		
		
		if (info != null) {
			
			for (EDI edi : info) {
	
				// Only image EDIs described "ExtraHR" are shown; each of their values is treated
				// as an image URL and gets its own row.
				if(edi instanceof EDIImage && edi.getDescription().equals("ExtraHR")){
					for (final String value : edi.getValues()) {
		
						View vi = getActivity().getLayoutInflater().inflate(
								R.layout.list_info_image, null);
		
						((TextView) vi.findViewById(R.id.title)).setText(edi
								.getName());
		
						final ImageView iv = (ImageView) vi
								.findViewById(R.id.image);
						
						// Picasso loads asynchronously and shows the app icon until the image
						// arrives.
						Picasso.with(getActivity())
								.load(value)
								.placeholder(R.drawable.app_icon)
								.into(iv);
							
						iv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), EzparkShowPhotoActivity.class);
								// value is final, so each click handler opens the photo activity
								// with the same URL its row displays.
								i.putExtra("photo_url", value);
								getActivity().startActivity(i);
							}
					    });
						
		
						ll.addView(vi);
					}
				}
				
			}
		}
		
	}

}
