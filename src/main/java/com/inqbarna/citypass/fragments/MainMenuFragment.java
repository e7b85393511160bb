/*
 * Shows the main menu and keeps its three service buttons disabled until the model's URL
 * configuration is available; only then does it wire each button to its screen. The configuration
 * comes either from getConfiguration's return value or later through the URLsReceived callback.
 * The shared hasConfiguration flag also decides whether the settings menu item does anything. The
 * pay-by-phone button either offers to configure the service or requests user info, then waits for
 * a location fix. With the fix it opens an error popup, the ticket list or the fee list.
 */
package com.inqbarna.citypass.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.ezmove.EzMoveListActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkMapActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneFeeListActivity;
import com.inqbarna.citypass.activities.paybyphone.PayByPhoneTicketListActivity;
import com.inqbarna.citypass.activities.preferences.MainSettingsActivity;
import com.inqbarna.citypass.activities.preferences.PayByPhoneSettingsActivity;
import com.inqbarna.citypass.controllers.GetUrlsController;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.UserInfo;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.citypass.ui.PopUpPBPError;
import com.inqbarna.citypass.utils.map.MyLocation;

import java.util.ArrayList;

public class MainMenuFragment extends SherlockFragment implements ModelController.OnGetUserInfo {
	
	/**
	 * Shown while user info and location are being fetched, then dismissed and set to null once
	 * the result or a location failure is handled, so null means nothing is pending.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept as a field so the location callback can call removeUpdates on the same instance that
	 * asked for updates.
	 */
	private MyLocation myLocation;
	/**
	 * Set from getConfiguration's return value or later by the callback; while it is false,
	 * choosing the settings item does nothing.
	 */
	private boolean hasConfiguration = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, R.id.settings_menu, 1, R.string.settings)
        		.setIcon(R.drawable.settings_icon)
        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Until configuration is known the settings item is ignored; in both cases the event still
		// goes on to super.
		if(item.getItemId() == R.id.settings_menu && hasConfiguration) {
			Intent intent = new Intent(getActivity(), MainSettingsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.main_menu_fragment, container, false);											
		// The buttons start disabled so they cannot be pressed before the URLs are available.
		disableButtons(view);
		// A true return means configuration is already loaded and the buttons are enabled just
		// below; otherwise the callback sets the flag and enables them later.
		hasConfiguration = ModelController.initInstance().getConfiguration(new GetUrlsController.URLsReceived() {
			@Override
			public void urlsReceived() {
				hasConfiguration = true;
				// The callback is posted to the UI thread because enableButtons touches views; a
				// fragment already detached has no views to enable.
				final Activity ac = getActivity();
				if (ac != null) ac.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						enableButtons(view);
					}
				});
			}
			
			@Override
			public void urlsError() {
			}
		});
		
		if(hasConfiguration) {
			enableButtons(view);
		}
		return view;
	}		
	
	/**
	 * Click listeners are attached only here, so the buttons stay inert until configuration is
	 * available.
	 */
	private void enableButtons(View view) {
		view.findViewById(R.id.payByPhone).setEnabled(true);
		view.findViewById(R.id.ezMoveButton).setEnabled(true);
		view.findViewById(R.id.ezParkButton).setEnabled(true);
		
		View button = view.findViewById(R.id.ezParkButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ezParkClick();
			}
		});
		
		View ezMove = view.findViewById(R.id.ezMoveButton);
		ezMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ezMoveClick();
			}
		});

		View payByPhone = view.findViewById(R.id.payByPhone);
		payByPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPayByPhone();
			}
		});
		
		// This call only hides the debug layout.
		setSpinnerServerSelection(view);	
	}
	
	private void disableButtons(View view) {
		view.findViewById(R.id.payByPhone).setEnabled(false);
		view.findViewById(R.id.ezMoveButton).setEnabled(false);
		view.findViewById(R.id.ezParkButton).setEnabled(false);
	}
	
	private void setSpinnerServerSelection(View view) {
		
		View debugLayoutView = view.findViewById(R.id.debugLayout);
		debugLayoutView.setVisibility(View.GONE);
		
	}

	private void clickPayByPhone() {
		// If pay-by-phone is not active, a dialog offers to open its settings or to skip;
		// otherwise user info is requested for the stored user id.
		if(!ModelController.initInstance().getPayByPhoneController().isActive()){
			final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
			dialog.setContentView(R.layout.pop_up_pay_by_phone);	
			
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(R.string.parking_payment);			
			
			TextView tvMessage = (TextView) dialog.findViewById(R.id.text2);
			tvMessage.setText(R.string.go_settings);			
			
			dialog.findViewById(R.id.go_settings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PayByPhoneSettingsActivity.class);
					startActivity(intent);
					// The dialog is dismissed after the settings screen is started, so it is gone
					// when the user returns.
					dialog.dismiss();
				}
			});			
			
			dialog.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.show();	
		}
		else{
			// A new dialog replaces any earlier reference held in the field.
			progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage(getResources().getString(R.string.loading_data));
	        progressDialog.show();
			// This fragment is the OnGetUserInfo callback, so the result arrives in
			// onUserInfoReceived.
			ModelController.initInstance().getUserInfo(this, ModelController.initInstance().getPayByPhoneController().getUserId());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//put app version
		try {
			// Flag 0 asks for no extra package details; only versionName is read, so versionName
			// "1.2" is shown as "v.1.2".
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// getView is set here because onCreateView has already returned the inflated view.
			TextView version = (TextView) getView().findViewById(R.id.version);
			version.setText("v."+pInfo.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {			
			// If the package is not found, the version text is left as it was.
			e.printStackTrace();
		}
	}			
	
	private void ezParkClick() {
		Intent intent = new Intent(getActivity(), EzparkMapActivity.class);			
		startActivity(intent);	
	}
	
	private void ezMoveClick() {
		Intent intent = new Intent(getActivity(), EzMoveListActivity.class);			
		startActivity(intent);			
	}
	
	
	/**
	 * Runs once a location fix has arrived, after clearing the progress dialog. For example,
	 * errorCode 0 with two fee tickets opens the ticket list at the fix coordinates, and errorCode
	 * 0 with no tickets opens the fee list.
	 */
	private void userInfoWithLocation(final int errorCode, final UserInfo userInfo, final Location location) {
		if (progressDialog != null) {
	        progressDialog.dismiss();
	        progressDialog = null;
	    }
		
		// error codes other than 0 and -300 are shown in a popup
		if(errorCode != -300 && errorCode != 0) {
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						PopUpPBPError pbpError = new PopUpPBPError(getActivity(), errorCode);
						pbpError.show();					
					}
				});			
			}
		}
		else if(userInfo != null && userInfo.getFeeTickets().size() > 0) {				
			Intent intent = PayByPhoneTicketListActivity.getCallingIntent(
					getActivity(), (ArrayList)userInfo.getFeeTickets(),
					location.getLatitude(), location.getLongitude());
			startActivity(intent);
			
		}
		else if(userInfo != null && userInfo.getFeeTickets().size() == 0) {
			// Ha fet el login i no te aparcaments, obrim pantalla de confirmar aparcament			
			startActivity(PayByPhoneFeeListActivity.getCallingIntent(
					getActivity(), location.getLatitude(), location.getLongitude()));
		}
		else if(errorCode == -300 && getActivity() != null){				
			// Because the userInfo branches are tested first, -300 reaches this alert only when
			// userInfo is null.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog alert = new AlertDialog(getActivity(), R.string.server_error);
            		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
            			@Override
            			public void onDismiss(DialogInterface dialog) {
            				// Dismissing the server-error alert closes the hosting activity.
            				getActivity().finish();
            			}
            		});
            		alert.show();								
				}
			});			
		}		
	}

	@Override
	public void onUserInfoReceived(final int errorCode, final UserInfo userInfo) {
		 // The result may arrive off the UI thread, so the work is posted to it; it is dropped if
		 // the fragment is no longer attached.
		 final Activity ac = getActivity();
		 if(ac != null){
			 ac.runOnUiThread(new Runnable() {
	             @Override
				public void run() {	            	 
	            	 myLocation = new MyLocation();
	                 MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
	             		@Override
	             		public void updateLocation(Location location, boolean doCalls) {
	             			Activity current = getActivity();
	             			// A fix arriving while detached, or the timeout's empty one, is dropped,
	             			// and updates are not removed in that case.
	             			if(current != null && location != null) {
		             			myLocation.removeUpdates();
		             			userInfoWithLocation(errorCode, userInfo, location);
	             			}
	         			}         			
	             	};
	             	// On a true return the fix arrives later through updateLocation; on false no
	             	// location can be obtained and the user is sent toward the location settings.
	             	boolean gotLocation = myLocation.getLocation(getActivity(), MainMenuFragment.this, locationResult);
	             	if(!gotLocation) {
	             		// The pending progress dialog is cleared before the location-off alert
	             		// appears.
	             		if (progressDialog != null) {
	             			progressDialog.dismiss();
	             			progressDialog = null;
	             		}
	             		new android.app.AlertDialog.Builder( getActivity())
	             		        .setTitle(R.string.location)
	             		        .setMessage(R.string.settings_location_off)
	             		        .setIcon(android.R.drawable.ic_dialog_alert)
	             		        .setPositiveButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
	             		            public void onClick(DialogInterface dialog, int whichButton) {
	             		            	Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
	             		            	// Started with request code
	             		            	// MyLocation.RETURN_FROM_SETTINGS, so the return from the
	             		            	// system location settings screen carries that code.
	             		            	startActivityForResult(myIntent, MyLocation.RETURN_FROM_SETTINGS);
	             		            }})
	             		        .show();
	             	}
	             }
	         });
		 }
	}

}
