package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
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
import com.inqbarna.citypass.activities.ezmove.EzMoveSocialTrafficListIncidentsActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.controllers.ModelController.MyException;
import com.inqbarna.citypass.model.Category;
import com.inqbarna.citypass.ui.AlertDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists incident categories. In report mode only the public categories appear, with no counts;
 * otherwise an "all incidents" entry sits at position 0 ahead of the categories and each row shows
 * its incident count.
 */
public class IncidentsAdapter extends BaseAdapter implements OnItemClickListener {

	private boolean report;
	private ModelController modelController = ModelController.initInstance();
	private List<Category> categories;
	private Activity context;
	private AlertDialog alert;

	/*
	 * Context le pasamos el Activity, no el view context. report indica si
	 * solo se muestran las categorias publicas, sin la opcion de todas las incidencias.
	 */
	public IncidentsAdapter(Activity context, boolean report) {
		this.report = report;
		//Update the list of categories
		if (report){
			//Put in report mode only the public available categories
			categories = new ArrayList<Category>(modelController.getPublicCategories());
		} else {
			//Put in the list: all incidents option and the list of modelController.getCategories()
			categories = new ArrayList<Category>(modelController.getCategories());
			// This blank category fills position 0, which getView draws with the all_incidents
			// drawable instead of a URL.
			Category all = new Category();
			categories.add(0, all);
		}
		this.context = context;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_category_number, null);
		ImageView image = (ImageView) retval.findViewById(R.id.image);

		// Position 0 is the placeholder only outside report mode; in report mode every position is
		// a real category, loaded in the report branch below.
		if (position > 0 && !report) {
			String url = ((Category) this.getItem(position)).getURL();
			Picasso.with(context)
					.load(url)
					.placeholder(R.drawable.indicent_generic)
					.into(image);
		} else if (position == 0 && !report) {
			image.setImageResource(R.drawable.all_incidents);
		}

		TextView tv_number = (TextView) retval.findViewById(R.id.number);
		if (report) {
			// No incident count in report mode
			tv_number.setText("");
			
			String url = ((Category) this.getItem(position)).getURL();
			Picasso.with(context)
					 .load(url)
					 .placeholder(R.drawable.indicent_generic)
					 .into(image);
		} else {
			// Assign the number of incidents of that category
			
			try {
				// A null incident list means the server data never arrived. The first row drawn
				// shows the one error dialog, which finishes this activity when it is dismissed.
				if(ModelController.getInstance().getIncidents()!= null){
					tv_number.setText("" + ModelController.getInstance().getIncidentsByCategory(((Category) this.getItem(position)).getId()).size());
				} else if (alert == null) {
					alert = new AlertDialog(context, R.string.server_error);
					alert.setOnDismissListener(new OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface arg0) {
							//Finish the current activity
							context.finish();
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

		TextView tv = (TextView) retval.findViewById(R.id.title);
		tv.setText(this.getItem(position).toString());
		
		// The last row hides its separator so the list ends without a trailing line.
		if (position == getCount() - 1) {
			retval.findViewById(R.id.separator).setVisibility(View.GONE);
		}
		
		return retval;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {

		// Uses the same list getView draws, so outside report mode position 0 passes the
		// placeholder category's id.
		Intent i = new Intent(context, EzMoveSocialTrafficListIncidentsActivity.class);
		// initialize the child activity with the id of the clicked category
		i.putExtra("id", categories.get(position).getId());
		context.startActivity(i);
	}

}
