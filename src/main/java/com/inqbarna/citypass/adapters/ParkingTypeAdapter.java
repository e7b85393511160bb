/*
 * Lists parking types with a checkbox each, and the checkbox state is read from and written to the
 * ModelController's enabled set for that type. changeSelectedOrder moves an entry within the list
 * given to the List constructor and then refreshes the view.
 */
package com.inqbarna.citypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.ParkingType;

import java.util.List;

public class ParkingTypeAdapter extends ArrayAdapter<ParkingType> {
	
	/**
	 * Assigned only by the List constructor; the array constructor leaves it null.
	 */
	private List<ParkingType> parkingsType;

	public ParkingTypeAdapter(Context ac, List<ParkingType> parkingsType) {
		super(ac, android.R.layout.simple_list_item_1, parkingsType);
		this.parkingsType = parkingsType;
	}

	public ParkingTypeAdapter(Context ac, ParkingType[] parkingsType) {
		super(ac, android.R.layout.simple_list_item_1, parkingsType);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ParkingType parkingType = getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.ezpark_select_travel_item, parent,
					false);
		}
		
		TextView textView = (TextView) convertView.findViewById(R.id.parkingTypeName);
		textView.setText(parkingType.toString());
		
		//Checkbox state
		CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
		// Set on every bind because a recycled row keeps the check state of the type it showed
		// before.
		check.setChecked(ModelController.initInstance().parkingTypeEnabled(parkingType.getId()));
		
		//Checkbox onClickListener
		check.setOnClickListener(new CheckOnClickListener(parkingType));
		
		return convertView;
	}
	
	public void changeSelectedOrder(int from, int to) {
		if(from != to) {
			// remove shifts later items down before add runs; for example, moving from 0 to 2 in
			// [A, B, C] gives [B, C, A].
			parkingsType.add(to, parkingsType.remove(from));
			notifyDataSetChanged();
		}
	}

	private class CheckOnClickListener implements OnClickListener {

		private ParkingType parkingType;
		
		public CheckOnClickListener(ParkingType parkingType) {
			this.parkingType = parkingType;
		}
		
		@Override
		public void onClick(View v) {
			// Reads the box after the click, since a CheckBox toggles itself before calling its
			// click listener.
			ModelController.initInstance().enableParkingType(parkingType, ((CheckBox)v).isChecked());
		}
		
	}

}
