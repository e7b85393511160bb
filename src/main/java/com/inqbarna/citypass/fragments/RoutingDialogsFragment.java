package com.inqbarna.citypass.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.ezmove.EzMoveBaseActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.interfaces.OnDialogCloseListener;
import com.inqbarna.citypass.interfaces.OnDoItineraryListener;
import com.inqbarna.citypass.model.Filter;
import com.inqbarna.citypass.model.Routing;
import com.inqbarna.citypass.ui.ListOptionsDialog;
import com.inqbarna.citypass.ui.WriteNumberDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for one routing filter value per dialog, in order, and then passes the collected list to
 * onDoItinerary. A POI type without routing gets a fixed two-option dialog instead.
 */
public class RoutingDialogsFragment extends SherlockFragment{
	private static final int FILTER_OPTION = 0;
	/**
	 * Filter types other than these two show no dialog, so the sequence stops there.
	 */
	private static final int FILTER_DURATION = 2;
	private OnDoItineraryListener mListener;
	/**
	 * Tipus de POI: cotxe, moto, a peu, ...
	 */
	private int POITypeId;
	/**
	 * routing del POI actual
	 * @see POI
	 */
	private Routing mRouting;
	/**
	 * Num filtres llista de filtres (opcions, duracions, ...)
	 */
	private int nFilters;
	/**
	 * Valors d'opcions a ensenyar als dialegs
	 */
	private List<String> valuesRes;
	/**
	 * index d'opcions del routing.
	 */
	private int index;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must be an EzMoveBaseActivity.
		POITypeId = ((EzMoveBaseActivity)getActivity()).getPOITypeId();
		mRouting = ModelController.initInstance().getPOITypeById(POITypeId).getRouting();
		if(mRouting.getRouting()!=null){
			
			// With an empty routing list, get(0) fails inside showDialog, no dialog appears and
			// the listener gets the empty list of values.
			nFilters = mRouting.getRouting().size();
			index = 0;
			showDialog();
			// Values are added only from the dialog callbacks after the dialog closes, so the list
			// exists by then.
			valuesRes = new ArrayList<String>();
		}else{
			//The routing is null, cotxe o moto, dialeg personalitzat
			showOptionsDialog();
		}
	}

	/**
	 * Dialeg per les opcions de cotxe i moto: 
	 * 	- Cotxe: temps o changes
	 *  - Moto: carregar o no carregar
	 */
	private void showOptionsDialog() {
		List<String> list = new ArrayList<String>();
		// Any type other than 2 or 5 gets a dialog with an empty list.
		switch (POITypeId) {
		case 2://moto
			list.add(getActivity().getResources().getString(R.string.drop_bike));
			list.add(getActivity().getResources().getString(R.string.keep_bike));
			break;
		case 5://cotxe
			list.add(getActivity().getResources().getString(R.string.fastest));
			list.add(getActivity().getResources().getString(R.string.less_changes));
			break;

		default:
			break;
		}
		ListOptionsDialog lod = new ListOptionsDialog(getActivity(), list);
		lod.setOnDialogCloseListener(new OnDialogCloseListener() {
			
			@Override
			public void onDialogClosed(String value) {
				mListener.onDoItinerary(value);
			}
		});
		lod.show();
		
	}
	
	/**
	 * Must be set before the first dialog closes.
	 */
	public void setListener(OnDoItineraryListener mListener) {
		this.mListener = mListener;
	}
	
	/**
	 * Mostra el dialeg depenent de com sigui el tipus de filtre:
	 * 	- {@linkplain #FILTER_OPTION} : 
	 * 		- ListOptionsDialog
	 * 	- {@linkplain #FILTER_DURATION} :
	 * 		- WriteNumberDialog
	 * @see Filter
	 */
	private void showDialog() {
		try {
			// An index past the end (only an empty routing list gives one) shows no dialog; the
			// listener gets the empty list of values.
			Filter f = mRouting.getRouting().get(index);
			if(f.getFilterType()==FILTER_OPTION){
				ListOptionsDialog lod = new ListOptionsDialog(getActivity(), f.getValue());
				lod.setOnDialogCloseListener(new OnDialogCloseListener() {
					
					@Override
					public void onDialogClosed(String value) {
						updateValues(value);
					}
				});
				lod.show();
			}else if(f.getFilterType()==FILTER_DURATION){
				WriteNumberDialog wnd = new WriteNumberDialog(getActivity(), f.getFilterName(), "");
				wnd.setOnClickOkListener(new WriteNumberDialog.OnClickPositiveButtonListener() {
					
					@Override
					public void onClickOk(String value) {
						updateValues(value);						
					}
				});
				wnd.show();
			}
		} catch (IndexOutOfBoundsException ioobe) {
			if(mListener!=null){
				mListener.onDoItinerary(new ArrayList<String>());
			}
		}
	}
	/**
	 * Actualitza la llista d'opcions sempre que el valor passat no sigui null. Si el valor es null llavors es posa a null la llista de valors.
	 * Si l'index es el de l'ultim filtre, vol dir que ja s'han cridat totes les opcions i es fa itinerary.
	 * Si no, es crida al dialeg del seguent filtre.
	 * @param value Opció seleccionada
	 */
	private void updateValues(String value){
		// Example with nFilters = 3: values at index 0 and 1 open the next dialog, and the value
		// at index 2 completes the list of three and fires the listener. A null value discards the
		// collected values and opens no further dialog.
		if(value!=null && index<(nFilters-1)){
			index++;
			showDialog();
			valuesRes.add(value);
		}else if(index==(nFilters-1) && value!=null){
			valuesRes.add(value);
			if(mListener!=null){
				mListener.onDoItinerary(valuesRes);
			}
		}else{
			valuesRes = null;
		}
	}

}
