/*
 * Lists the incidents of one category, fetched once in the constructor from the ModelController by
 * category id. When the model has no incident list, a server error dialog is shown, and dismissing
 * it finishes the activity. When the controller throws MyException, the main menu is restarted
 * with CLEAR_TOP. In both cases the list stays null and getCount reports 0 rows. Each row shows
 * the incident's logo, distance, address, time since its timestamp, a photo or info mini icon, and
 * its text from toString; clicks do nothing.
 */
package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.controllers.ModelController.MyException;
import com.inqbarna.citypass.model.Incident;
import com.inqbarna.citypass.ui.AlertDialog;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ListIncidentsAdapter extends BaseAdapter implements OnItemClickListener{

	/**
	 * Stays null when loading fails, which is why getCount checks it.
	 */
	private List<Incident> incidents;
	private Activity ac;
	
	/*
	 * Context le pasamos el Activity, no el view context
	 */
	public ListIncidentsAdapter(Activity context, int id) {
		ac=context;
		try {
			// A null list from getIncidents means incident data is not available, so filtering by
			// category is skipped.
			if(ModelController.getInstance().getIncidents()!= null){
				this.incidents = ModelController.getInstance().getIncidentsByCategory(id);
			} else {
				// Needs the Activity rather than a view context so that dismissing the dialog can
				// finish it.
				AlertDialog alert = new AlertDialog(ac, R.string.server_error);
				alert.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						//Finish the current activity
						ac.finish();
					}
				});
				alert.show();
				
			}
			
		} catch (MyException e) {
			Intent i=new Intent(context, MainMenuActivity.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(i);
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// No incidents were loaded when the model failed
		return incidents == null ? 0 : incidents.size();
	}

	@Override
	public Object getItem(int position) {
		return incidents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View retval = null;
		
		// Inflated fresh for each row; convertView is ignored.
		retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_traffic_list_item, null);
		
		ImageView image = (ImageView)retval.findViewById(R.id.icon);
		Incident i = (Incident)getItem(position);
		String url = i.getUrlLogoImage();
		Picasso.with(ac)
		.load(url)
		.placeholder(R.drawable.indicent_generic)
		.into(image);
			
		TextView tv_number = (TextView) retval.findViewById(R.id.km);
		tv_number.setText(i.getDistance());
		
		((TextView) retval.findViewById(R.id.address)).setText(i.getAddress());
		((TextView) retval.findViewById(R.id.time_left)).setText(DateUtils.getRelativeTimeSpanString(i.getTimeStamp(), System.currentTimeMillis(), 0));
		
		ImageView miniIcon = (ImageView) retval.findViewById(R.id.info_photo);
		
		
		// Incidents with a file name get the take_photo icon, and others get the info_bar icon.
		if( i.getFileName()==null){
			miniIcon.setImageResource(R.drawable.info_bar); 
		} else {
			miniIcon.setImageResource(R.drawable.take_photo); 
		} 
							
		TextView tv = (TextView) retval.findViewById(R.id.title);
		
		tv.setText(this.getItem(position).toString());
		return retval;
	}

	/**
	 * Clicks have no effect; the method exists only to satisfy OnItemClickListener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
