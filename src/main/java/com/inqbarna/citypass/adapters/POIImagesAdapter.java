/*
 * Feeds a list of image URLs to an adapter view. Each row is an image_mop view whose image is
 * loaded with Picasso behind the app icon placeholder; getView reuses convertView when one is
 * given and returns the ImageView found in it.
 */
package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.inqbarna.citypass.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class POIImagesAdapter extends ArrayAdapter<String> {

	private Activity ac;

	public POIImagesAdapter(Activity context, List<String> urls) {
		// getView inflates image_mop, so poi_type_ex given here is not what it uses for rows.
		super(context, R.layout.poi_type_ex, urls);
		ac = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.image_mop, parent, false);
        } else {
            view = convertView;
        }
		
		String url = getItem(position);

		ImageView image = (ImageView)view.findViewById(R.id.image);
		
	    Picasso.with(ac)
	    .load(url)
	    .placeholder(R.drawable.app_icon)
	    .into(image);
		

        return image;

	}

}
