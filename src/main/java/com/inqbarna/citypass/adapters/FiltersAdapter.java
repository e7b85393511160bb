/*
 * Backs a row of filter buttons, one per enabled parking type held by the ModelController
 * singleton. getCount and getItem read that list again on every call rather than keeping a copy.
 * When the controller throws MyException, they restart MainMenuActivity with CLEAR_TOP, and
 * getCount falls back to 0. getView loads each type's logo into an ImageButton and dims it to
 * alpha 128 when the type is disabled. A click flips the type in the model, asks the hosting
 * fragment to repaint map points and refreshes the rows, so the fragment passed to the constructor
 * must implement OnCallPaintMapPoints.
 */
package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.controllers.ModelController.MyException;
import com.inqbarna.citypass.model.ParkingType;
import com.inqbarna.citypass.utils.Utils;
import com.squareup.picasso.Picasso;

public class FiltersAdapter extends BaseAdapter {

	private Fragment mFragment;
	private Activity mActivity;
	
	/**
	 * Implemented by the fragment passed in; the click listener casts to it to trigger a map
	 * redraw after a filter changes.
	 */
	public interface OnCallPaintMapPoints{
		public void callPaintMapPoints();
	}
	
	public FiltersAdapter(Fragment fragment,Activity act) {
		mFragment = fragment;
		mActivity = act;
	}
	
	@Override
	public int getCount() {
		
		int retval;
		try {
			retval = ModelController.getInstance().getParkingTypesEnabled().size();
		} catch (MyException e) {
			// Sends the user back to the main menu, clearing the activities above it, when the
			// model cannot be read.
			Intent i=new Intent(mActivity.getApplicationContext(), MainMenuActivity.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        mActivity.startActivity(i);
			e.printStackTrace();
			retval = 0;
		}
		return retval;
	}

	@Override
	public Object getItem(int position) {
		Object retval;
		try {
			retval = ModelController.getInstance().getParkingTypesEnabled().get(position);
		} catch (MyException e) {
			Intent i=new Intent(mActivity.getApplicationContext(), MainMenuActivity.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        mActivity.startActivity(i);
			e.printStackTrace();
			retval = 0;
		}
		return retval;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Keeps only the row position and looks the parking type up in the model again on each click.
	 */
	class OnFilterButtonClicked implements OnClickListener{

			private int pos;
			
			public OnFilterButtonClicked(int position) {
				pos = position;
			}
		
			@Override
			public void onClick(View v) {
				ImageButton button = (ImageButton) v;
				
				//Change the alpha of the button
				if(ModelController.initInstance().parkingTypeEnabled(((ParkingType)getItem(pos)).getId())){
					// The state is read before the toggle below, so a type that is enabled now
					// gets dimmed to 128 because it is about to be disabled.
					button.setAlpha(128);
				}else{
					button.setAlpha(255);
				}
				
				//Update the model
				ModelController.initInstance().enableParkingType(((ParkingType)getItem(pos)), !(ModelController.initInstance().parkingTypeEnabled(((ParkingType)getItem(pos)).getId())));
				((OnCallPaintMapPoints)mFragment).callPaintMapPoints();
				// Redraws the rows so getView sets each button's alpha from the model again.
				notifyDataSetChanged();
			}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh filter_button view; convertView is not reused.
		View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_button, null);
		ImageButton button = (ImageButton) retval.findViewById(R.id.button);
		
		try {
			Picasso.with(mActivity)
			.load(((ParkingType)getItem(position)).getLogoImageUrl(Utils.isHighResolution(mActivity)))
			.placeholder(R.drawable.app_icon)
			.into(button);
			
			// The listener holds a position, not a ParkingType, so it resolves the item only when
			// tapped.
			button.setOnClickListener(new OnFilterButtonClicked(position));
			
			//Get the model and set the alpha of the button; the button keeps it for the image that
			//replaces the placeholder
			if(!ModelController.getInstance().parkingTypeEnabled(((ParkingType)getItem(position)).getId())){
				button.setAlpha(128);
			}else{
				button.setAlpha(255);
			}
			
		} catch (MyException e) {
			Intent i=new Intent(mActivity.getApplicationContext(), MainMenuActivity.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        mActivity.startActivity(i);
			e.printStackTrace();
		}
		
		return retval;

	}
}
