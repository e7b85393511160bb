/*
 * Shows a reorderable list of enabled parking types and a destination picker. onCreateView
 * inflates the layout, wires the button to launch EzparkGOActivity for a result, and keeps the
 * address and city TextViews. onActivityResult then fills those views from the returned Place,
 * which getPlace exposes. onActivityCreated runs after the view exists, loads the list from
 * ModelController and lets drag-and-drop reorder the adapter. When the model is unavailable, the
 * user is sent back to MainMenuActivity with the activities above it cleared.
 */
package com.inqbarna.citypass.fragments.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkGOActivity;
import com.inqbarna.citypass.adapters.ParkingTypeAdapter;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.ParkingType;
import com.inqbarna.citypass.model.Place;
import com.inqbarna.citypass.ui.TouchListView;

import java.util.List;

public class EzparkSelectTravelFragment extends ListFragment{
	
	/**
	 * Request code matched in onActivityResult to recognise the destination picker's reply.
	 */
	private static final int SELECT_DESTINATION = 0;
	private Place place;
	private TextView address;
	private TextView city;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ezpark_select_travel_fragment, container, false);		
		View boton = view.findViewById(R.id.select_destination_button);
		boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectDestinationClick();
			}
		});
		
		// Kept in fields because onActivityResult writes to them later; they stay null until
		// onCreateView has run.
		address = (TextView) view.findViewById(R.id.address);
		city = (TextView) view.findViewById(R.id.city);
		
		return view;
	}
	
	private void selectDestinationClick(){
		Intent intent = new Intent(getActivity(), EzparkGOActivity.class);
		startActivityForResult(intent, SELECT_DESTINATION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_DESTINATION:
			// Handled whenever an Intent comes back carrying a non-null Place extra; otherwise the
			// previous place and labels stay as they were.
			if(data!=null){
				place = (Place) data.getSerializableExtra("Place");
				if(place!=null){
					address.setText(place.getDestinationText());
					try {
						// The city name comes from looking up the place's city id in
						// ModelController; a failed lookup leaves the address shown but redirects
						// to the main menu.
						city.setText(ModelController.getInstance().getCityById(place.getCityId()).getCityName());
					} catch (ModelController.MyException e) {
						Intent intent = new Intent(getActivity(), MainMenuActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Null until the picker has returned a destination.
	 */
	public Place getPlace(){
		return place;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// Null parking types are treated like a model failure and lead to the same main-menu
			// redirect as the exception below.
			if (ModelController.getInstance().getParkingTypes()!=null){
				List<ParkingType> enabledParkingTypes = ModelController.getInstance().getParkingTypesEnabled();
				
				final ListAdapter adapter = new ParkingTypeAdapter(getActivity(), enabledParkingTypes);
			
				setListAdapter(adapter);
				
				// The cast below requires the layout's list to be a TouchListView.
				ListView listView = getListView();
				registerForContextMenu(listView);

		        ((TouchListView) listView).setDropListener(new TouchListView. DropListener() {
					// Passes the dragged row's start and end positions so the adapter reorders its
					// selection to match the list.
					@Override
					public void drop(int from, int to) {
		                ((ParkingTypeAdapter) adapter).changeSelectedOrder(from, to);
				
		        }});
				
						
			}else{
				Intent intent = new Intent(getActivity(), MainMenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}	
		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getActivity(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}
		
	}
}
