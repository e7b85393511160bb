/*
 * Backs a row of filter buttons for incident categories, which are read from the ModelController's
 * category list on each call. getView loads each category's logo and creates an
 * OnFilterButtonClicked whose alpha starts from whether the incidents controller has that category
 * enabled, then applies that alpha to the button. A click flips the listener's own alpha between
 * 255 and 128 and writes the matching enabled flag to the incidents controller. It then asks the
 * hosting fragment, which must implement OnCallPaintMapPoints, to repaint map points.
 */
package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.Category;
import com.inqbarna.citypass.utils.Utils;
import com.squareup.picasso.Picasso;

public class FiltersIncidentAdapter extends BaseAdapter {

	private Fragment mFragment;
	
	public interface OnCallPaintMapPoints{
		public void callPaintMapPoints();
	}
	
	/**
	 * Obtained once when the adapter is created; getCount and getItem read categories through it.
	 */
	private ModelController modelController = ModelController.initInstance();
	
	private Activity mActivity;
	
	public FiltersIncidentAdapter(Fragment fragment,Activity act) {
		this.mFragment = fragment;
		this.mActivity = act;
	}
	
	@Override
	public int getCount() {
		return modelController.getCategories().size();
	}

	@Override
	public Object getItem(int position) {
		return modelController.getCategories().get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	class OnFilterButtonClicked implements OnClickListener{

			private int pos;
			//holds the alpha of this button
			private int alpha = 255;
			
			public OnFilterButtonClicked(int position) {
				pos = position;
				// Gives 255 for an enabled category and 128 for a disabled one; getView copies
				// this value onto the button.
				alpha = ModelController.initInstance().getIncidentsController().categoryEnabled((Category)getItem(pos)) ? 255 : 128;
			}
		
			@Override
			public void onClick(View v) {
				
				ImageButton button = (ImageButton) v;
				boolean enable;
				
				// The state starts from the model, so a listener made by getView starts as the
				// category is.
				if (alpha == 255) {
					// Example: a listener built for an enabled category holds 255, so the first
					// tap sets 128 and disables it, and a second tap restores 255 and enables it.
					alpha = 128;
					enable = false;
				} else {
					alpha = 255;
					enable = true;
				}

				//Set visibility
				ModelController.initInstance().getIncidentsController().enableCategory(((Category)getItem(pos)), enable);
				button.setAlpha(alpha);
				((OnCallPaintMapPoints)mFragment).callPaintMapPoints();
			}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new button and, below, a new listener synced to the model, so no
		// state carries over from a recycled row.
		View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_button, null);
		ImageButton button = (ImageButton) retval.findViewById(R.id.button);
		
		Picasso.with(mActivity)
		.load(((Category)getItem(position)).getLogoImageUrl(Utils.isHighResolution(mActivity)))
		.placeholder(R.drawable.indicent_generic)
		.into(button);
		
		OnFilterButtonClicked listener = new OnFilterButtonClicked(position);
		button.setAlpha(listener.alpha);
		button.setOnClickListener(listener);
				
		return retval;

	}
}
