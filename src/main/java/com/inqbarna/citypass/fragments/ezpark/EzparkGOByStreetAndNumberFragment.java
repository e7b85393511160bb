/*
 * Fills the destination picker with streets and then asks for a building number. Streets come from
 * ModelController's cache, or from a request whose ticket is passed to DataSource.forceStop when
 * the view is destroyed. Clicking a street records it and opens a dialog for typing a number, and
 * confirming builds a CPAddress for setAddress. onStreetsNumbersReceived offers a choice list of
 * numbers for the recorded street, shows an error dialog on null, or falls back to the street
 * without a number.
 */
package com.inqbarna.citypass.fragments.ezpark;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.CPAddress;
import com.inqbarna.citypass.model.CPStreet;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.citypass.ui.WriteNumberDialog;
import com.inqbarna.datasource.DataSource;

import java.util.List;

public class EzparkGOByStreetAndNumberFragment extends EzparkBaseGOFragment implements ModelController.OnStreetsReceived, 
																		AdapterView.OnItemClickListener, ModelController.OnStreetsNumbersReceived {
	private ModelController modelController;
	/**
	 * The street clicked last; the number dialog and the numbers callback both read it.
	 */
	private CPStreet street;
	/**
	 * Set only when a street fetch was started in onActivityCreated.
	 */
	private Object ticket;
	
	public EzparkGOByStreetAndNumberFragment(){
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}	
	
	/**
	 * A null list means failure and leads to an error dialog that finishes the activity on
	 * dismiss. Neither branch runs when the fragment is no longer attached.
	 */
	@Override
	public void onStreetsReceived(final List<CPStreet> streets) {
		if(streets!=null){	
			if(getActivity() != null ){
				setPlaces(streets);	
				getActivity().runOnUiThread( new Runnable() {
					@Override
					public void run() {
						((ProgressBar) EzparkGOByStreetAndNumberFragment.this.getView().
								findViewById(R.id.progressBar)).setVisibility(View.GONE);
				        setList();
					}			
				});
			}			
		}		
		else {
			if(getActivity() != null ){
			getActivity().runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					AlertDialog alert = new AlertDialog(getActivity(), R.string.server_error);					
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							getActivity().finish();
						}
					});

					alert.show();

				}});
			}	
		}
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(ticket!=null){
			DataSource.getInstance().forceStop(ticket);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setOnItemClickListener(this);
		modelController = ModelController.initInstance();
		List<CPStreet> streets = modelController.getStreets();
		// As in the base class, super is called last so that a cached list hides the progress bar.
		if(streets.size()==0){
			ticket = modelController.getStreets(this, -1);
		}else{
			setPlaces(streets);
		}
		super.onActivityCreated(savedInstanceState);			
	}

	/**
	 * Everything runs on the UI thread. "Any" is inserted at index 0 of the received list, so
	 * which == 0 means no number, and any other index reads that list directly. For example,
	 * ["1","3"] becomes ["Any","1","3"], and which 2 gives "3". An empty list goes straight to an
	 * address with no number.
	 */
	@Override
	public void onStreetsNumbersReceived(final List<String> numbers) {	
		getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if(numbers!=null){
					if(numbers.size()>0){
						android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(getActivity());
			    		b.setTitle(String.format(
			    				getResources().getString(R.string.numbers), street.getName()));

			    		numbers.add(0, getActivity().getResources().getString(R.string.any));
			    		b.setItems(numbers.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {

			    			@Override
			    			public void onClick(DialogInterface dialog, int which) {	
			    				CPAddress address;
			    				if(which==0) address = new CPAddress(street, null);
			    				else address = new CPAddress(street, numbers.get(which)); 
			    				setAddress(address);
			    			}
			    		});
			    		b.show();
					}
					else{
						CPAddress address = new CPAddress(street, null);
	     				setAddress(address);
					}
					
				}else{ 
					getActivity().runOnUiThread(new Runnable() {					
						@Override
						public void run() {			
							AlertDialog alert = new AlertDialog(getActivity(), R.string.server_error);					
							alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									getActivity().finish();
								}
							});

							alert.show();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// The street is stored in a field before the dialog opens, so the OK callback builds the
		// address from the street clicked last.
		street = (CPStreet)parent.getItemAtPosition(position);
		WriteNumberDialog wnd = new WriteNumberDialog(
				getActivity(),
				getActivity().getResources().getString(R.string.building_number),
				getActivity().getResources().getString(R.string.introduce_number));
		wnd.setOnClickOkListener(new WriteNumberDialog.OnClickPositiveButtonListener() {		
			@Override
			public void onClickOk(String number) {
				CPAddress address;
				address = new CPAddress(street, number);
				setAddress(address);
			}
		});
		wnd.show();
	}
}
