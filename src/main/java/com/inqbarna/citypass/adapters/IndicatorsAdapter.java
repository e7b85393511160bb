/*
 * Renders travel points as route indications: each row shows the point's comment, its time and
 * distance left, and up to three icons. Each icon URL is obtained by passing the base URL to a
 * TravelPoint getter and is loaded with Picasso behind a default pin placeholder. The line and
 * company icons are shown only when their URL is non-null and are hidden otherwise.
 */
package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.model.TravelPoint;
import com.squareup.picasso.Picasso;

import java.util.List;

public class IndicatorsAdapter extends ArrayAdapter<TravelPoint> {

	/**
	 * Prefix handed to each TravelPoint icon URL getter.
	 */
	private String baseURL;
	private Activity context;
	
	public IndicatorsAdapter(Activity context, List<TravelPoint> travelPoints,
			String url) {
		super(context, android.R.layout.simple_list_item_1, travelPoints);
		
		this.baseURL = url;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TravelPoint tp = getItem(position);

		// Recycled rows are reused as they are, so every field below is set again on each call.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.indication_item, parent,
					false);
		}
		
		TextView textView = (TextView) convertView.findViewById(R.id.desc);
		textView.setText(tp.getComment());
		
		TextView timeText = (TextView) convertView.findViewById(R.id.time);
		timeText.setText(tp.getTimeAndDistanceLeft(context));
		
		//Icon
		String url = getItem(position).getIconUrl(baseURL);
		ImageView iv = (ImageView) convertView.findViewById(R.id.image);
		Picasso.with(getContext())
		.load(url)
		.placeholder(R.drawable.default_pin)
		.into(iv);
		
		//Line icon, shown only when there is one
		String lineIconUrl = getItem(position).getLineIconUrl(baseURL);
		ImageView lineIcon = (ImageView) convertView.findViewById(R.id.line_icon);
		// Visibility is set in both branches because a recycled row may still show the icon of an
		// earlier point.
		if(lineIconUrl != null) {
			Picasso.with(getContext())
			.load(lineIconUrl)
			.placeholder(R.drawable.default_pin)
			.into(lineIcon);
			
			lineIcon.setVisibility(View.VISIBLE);
		} else {
			lineIcon.setVisibility(View.GONE);
		}
		
		//Company icon, shown only when there is one
		String companyIconUrl = getItem(position).getCompanyIconUrl(baseURL);
		ImageView companyIcon = (ImageView) convertView.findViewById(R.id.company_icon);
		if(companyIconUrl != null) {
			Picasso.with(getContext())
			.load(companyIconUrl)
			.placeholder(R.drawable.default_pin)
			.into(companyIcon);
			
			companyIcon.setVisibility(View.VISIBLE);
		} else {
			companyIcon.setVisibility(View.GONE);
		}
		
        return convertView;
	}

}
