/*
 * Image gallery card built from a group of image items that share an EDIName; their URLs become
 * the values shown in an expanded grid under a title.
 */
package com.inqbarna.citypass.model;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.adapters.POIImagesAdapter;
import com.inqbarna.citypass.ui.ExpandableHeightGridView;

import java.util.List;

import org.json.JSONObject;

public class EDIImage extends EDI {

	private String key;
	private String nameToShow;

	/**
	 * The name is also kept as key, and nameToShow replaces getName as the card title.
	 */
	public EDIImage(String name, int ediType, String desc,
			String nameToShow, List<JSONObject> jsonObjects,String EDIName) {
		super(name, ediType, desc, jsonObjects,EDIName);
		this.key = name;
		this.nameToShow = nameToShow;
	}

	@Override
	public void paintAndInitCard(Activity ac, LinearLayout ll) {

		View vi = ac.getLayoutInflater().inflate(
				R.layout.list_info_gridview, null);

		TextView title = (TextView) vi.findViewById(R.id.title);
		title.setText(nameToShow);

		ExpandableHeightGridView ehgv = (ExpandableHeightGridView) vi.findViewById(R.id.mop);
		ehgv.setExpanded(true);
		// The adapter receives the values list itself, one cell per URL.
		ehgv.setAdapter(new POIImagesAdapter(ac, getValues()));

		ll.addView(vi);
	}
}
