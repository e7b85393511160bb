/*
 * Shows a list of POI types as image tiles and opens a screen for the tapped type. getView
 * inflates or reuses an image_coverflow view and fills its image from the type's URL through
 * Picasso. The one exception is the id -1 entry, which gets a bundled traffic drawable instead.
 * onItemClick logs a Flurry event built from the type id, then picks the target activity by that
 * id and passes the id along as the POITypeId extra.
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

import com.flurry.android.FlurryAgent;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.ezmove.EzMoveBaseActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveRentalMapFragmentActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficMapActivity;
import com.inqbarna.citypass.activities.ezmove.EzMoveTaxiActivity;
import com.inqbarna.citypass.model.POIType;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CoverFlowPOITypesAdapter extends ArrayAdapter<POIType> implements OnItemClickListener{

	private Activity ac;

	public CoverFlowPOITypesAdapter(Activity ac, List<POIType> ListPOIs) {
		// getView supplies its own row layout, so poi_type_ex given here is not what it inflates.
		super(ac, R.layout.poi_type_ex, ListPOIs);
		this.ac=ac;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.image_coverflow, parent, false);
        } else {
            view = convertView;
        }
		
		POIType poi = getItem(position);

		ImageView image = (ImageView)view.findViewById(R.id.image);
		
		// An id of -1 marks the traffic info entry, which is drawn from a bundled drawable rather
		// than loaded by URL.
		if(poi.getId()== -1){
			image.setImageResource(R.drawable.traffic_info);
		}else{
		    Picasso.with(ac)
		    .load(poi.getImageUrl())
		    .placeholder(R.drawable.default_drawable)
		    .into(image);
		}

        return image;

	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long arg3) {
    	
        //Flurry log
    	String log = "MOVE_TYPE"+getItem(position).getId()+"_VIEW";
        // The event name takes the form MOVE_TYPE<id>_VIEW; for example, id 3 gives
        // MOVE_TYPE3_VIEW.
        FlurryAgent.logEvent(log);
        
    	// Taxi and rental types get their own screens, -1 gets the traffic map, and every other id
    	// gets the generic base screen; each receives the id under POITypeId.
    	if(getItem(position).getId()==POIType.TAXI){
    		Intent i = new Intent(getContext(),EzMoveTaxiActivity.class);
    		i.putExtra("POITypeId", getItem(position).getId());
    		getContext().startActivity(i);
    	}  else if (getItem(position).getId() == POIType.RENTAL) {
            Intent i = new Intent(getContext(), EzMoveRentalMapFragmentActivity.class);
            i.putExtra("POITypeId", getItem(position).getId());
            getContext().startActivity(i);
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
