/*
 * Shows a grid of the enabled transport POI types, fetching basic data first when the controller
 * needs it. Each resume runs init, which asks GetBasicDataController for data; if a request
 * starts, a cancellable spinner is shown and init stops, and onBasicDataReceived later dismisses
 * it and either runs init again or shows a server error whose dismissal finishes the activity. A
 * stored error flag makes later resumes finish the activity instead. Otherwise the grid gets a
 * ListPOITypesAdapter that also handles item clicks.
 */
package com.inqbarna.citypass.fragments.ezmove;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.adapters.ListPOITypesAdapter;
import com.inqbarna.citypass.controllers.GetBasicDataController;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.ui.AlertDialog;

public class EzMoveListFragment extends SherlockFragment implements GetBasicDataController.GetBasicData {
	
	private GridView grid;
	private ProgressDialog progressDialog;
	
	private boolean error = false;
	
	public static EzMoveListFragment newInstance(){
		return new EzMoveListFragment();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!error)
			init();
		else {
			getActivity().finish();
		}
			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_ezmove, null);
		grid = (GridView) view.findViewById(R.id.grid);
		return view;
	}
	
	/**
	 * Returns false, changing nothing, when the controller starts no request; otherwise registers
	 * this fragment as listener, shows the spinner whose cancel cancels the request, and returns
	 * true.
	 */
	private boolean requestBasicData(){
		if(!GetBasicDataController.getInstance(getActivity()).requestBasicData()) return false;
		
		GetBasicDataController.getInstance(getActivity()).setBasicDataListener(this);
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.loading_data));
		progressDialog.show();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				GetBasicDataController.getInstance(getActivity()).cancelRequest();
			}
		});
		
		return true;
	}
	
	private void init() {
		
		// True means a fetch is running, so the grid is filled only when init is called again from
		// onBasicDataReceived.
		if(requestBasicData()) return;
		
		try{
			// An empty list leaves the grid without an adapter.
			if(ModelController.getInstance().getTransportPOITypesEnabled().size() > 0){
				ListPOITypesAdapter lpa = new ListPOITypesAdapter(getActivity(), ModelController.getInstance().getTransportPOITypesEnabled());
				grid.setAdapter(lpa);
				grid.setOnItemClickListener(lpa);
			}
		}catch(ModelController.MyException e) {
			// Model not available: go back to the main menu.
			Intent intent = new Intent(getActivity().getApplicationContext(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}
	}

	@Override
	public void onBasicDataReceived(final boolean error) {
		// Kept even when the fragment is detached, so the next onResume sees it.
		this.error = error;
		if(getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog.dismiss();
					progressDialog = null;
					if(!error) {
						init();
					} else {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								AlertDialog alert = new AlertDialog(getActivity(), R.string.server_error);
								alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										EzMoveListFragment.this.getActivity().finish();
									}
								});
								alert.show();
							}
						});
					}
				}
			});
	}
    
}
