/*
 * Shows POI types as list rows with an icon and a name, and opens the screen for a tapped type.
 * The id -1 entry uses a bundled traffic icon and a fixed title, while other entries load their
 * image URL with Picasso, fitted inside the view, and show their own name. onItemClick logs a
 * Flurry MOVE_TYPE<id>_VIEW event and then routes by id. Taxi goes to EzMoveInfoActivity and
 * rental to RentalCarSettingsActivity, both built through their getCallingIntent helpers with
 * true. The id -1 goes to the traffic map, and any other id goes to EzMoveBaseActivity with a
 * POITypeId extra.
 */
package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.ezmove.EzMoveBaseActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveInfoActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficMapActivity;
import com.inqbarna.citypass.activities.preferences.RentalCarSettingsActivity;
import com.inqbarna.citypass.model.POIType;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ListPOITypesAdapter extends ArrayAdapter<POIType> implements OnItemClickListener{


	public ListPOITypesAdapter(Activity ac, List<POIType> ListPOIs) {
		super(ac, R.layout.row_poitype_ezmove, ListPOIs);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so both branches below set the image and the text to replace what an
		// earlier row left.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.row_poitype_ezmove, parent, false);
        }
		
		POIType poi = getItem(position);

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		TextView text = (TextView) convertView.findViewById(R.id.poiName);
				
		if(poi.getId() == -1){
			image.setImageResource(R.drawable.traffic_info);
			text.setText(R.string.settings_title_traffic_info);
		}else{
		    // fit waits until the view is measured and scales to its bounds; centerInside keeps
		    // the whole image visible.
		    Picasso.with(getContext())
		    .load(poi.getImageUrl())
		    .fit()
		    .centerInside()
		    .placeholder(R.drawable.default_drawable)
		    .into(image);
		    text.setText(poi.getName());		    
		}
        return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
    	
        //Flurry log
    	String log = "MOVE_TYPE"+getItem(position).getId()+"_VIEW";
        FlurryAgent.logEvent(log);
        
    	if(getItem(position).getId()==POIType.TAXI){
    		getContext().startActivity(EzMoveInfoActivity.getCallingIntent(getContext(), true, getItem(position).getId()));
    	} else if(getItem(position).getId() == POIType.RENTAL) {
    		// Passes the RENTAL constant, which in this branch equals the tapped id.
    		getContext().startActivity(RentalCarSettingsActivity.getCallingIntent(getContext(), true, POIType.RENTAL));
    	} else if(getItem(position).getId()==-1){
    		Intent i = new Intent(getContext(), EzMoveSocialTrafficMapActivity.class);
    		i.putExtra("POITypeId", getItem(position).getId());
    		getContext().startActivity(i);
    	}else{
    		Intent i = new Intent(getContext(),EzMoveBaseActivity.class);
    		i.putExtra("POITypeId", getItem(position).getId());
    		getContext().startActivity(i);
    	}
		
	}

}
