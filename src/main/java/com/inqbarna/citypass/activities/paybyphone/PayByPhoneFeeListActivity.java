/*
 * Shows parking places near a given position, grouped by distance range, and opens
 * PayByPhoneFeeDetailActivity for the one the user picks. The user can tap a listed place or type
 * a place code into a dialog. onCreate reads the coordinates from the launching intent and asks
 * the ModelController singleton for places, passing this activity as the callback.
 * onPlacesReceived then moves to the UI thread. It fills the expandable list through updateUI and
 * PlacesExpandableAdapter, or opens the code dialog when no group holds any place. Both paths hand
 * a single string to the detail screen.
 */
package com.inqbarna.citypass.activities.paybyphone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.Places;
import com.inqbarna.citypass.ui.AlertDialog;

import java.util.List;
import java.util.Locale;

public class PayByPhoneFeeListActivity extends SherlockFragmentActivity implements ModelController.OnGetPlaces{
	
	/**
	 * PayByPhoneTicketListActivity uses the same key strings for its coordinate extras, so both
	 * screens read the values the same way.
	 */
	private static final String EXTRA_LATITUDE = "extraLatitude";
	private static final String EXTRA_LONGITUDE = "extraLongitude";
	
	/**
	 * Found in onCreate but given an adapter only in updateUI, so it stays empty until a non-empty
	 * result arrives.
	 */
	private ExpandableListView mExpandableList;
	
	/**
	 * The coordinates are read back with getDouble in onCreate.
	 */
	public static Intent getCallingIntent(FragmentActivity context, Double latitude, Double longitude) {
		Intent intent = new Intent(context, PayByPhoneFeeListActivity.class);
		intent.putExtra(EXTRA_LATITUDE, latitude);
		intent.putExtra(EXTRA_LONGITUDE, longitude);
		return intent;
	}
	
	/**
	 * Opens the manual-entry dialog; res picks the description text, which differs between the
	 * button path and the no-results path.
	 */
	private void showOtherDialog(int res) {
		final Dialog d = new Dialog(this, R.style.MyDialog);
		d.setContentView(R.layout.pop_up_write_number);
		((TextView) d.findViewById(R.id.title)).setText(R.string.introduce_parking_place);
		((TextView) d.findViewById(R.id.description)).setText(res);
		((Button)(d.findViewById(R.id.close))).setText(R.string.accept);
		((EditText)(d.findViewById(R.id.number))).setHint("X-123");
		((EditText)(d.findViewById(R.id.number))).setInputType(InputType.TYPE_CLASS_TEXT);
		((Button)(d.findViewById(R.id.close))).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Upper-casing with Locale.ROOT gives the same result on any device language, e.g.
				// "x-123" becomes "X-123".
				Intent intent = PayByPhoneFeeDetailActivity.getCallingIntent(PayByPhoneFeeListActivity.this, ((EditText)(d.findViewById(R.id.number))).getText().toString().toUpperCase(Locale.ROOT));
				PayByPhoneFeeListActivity.this.startActivity(intent);
				d.dismiss();
			}
		});
		d.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_phone_fee_list);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.parking_payment);
		actionBar.setIcon(R.drawable.logo2);
		
		//Intent info
		Bundle extras = getIntent().getExtras();
		// getDouble returns 0.0 when a key is absent; extras itself must not be null, so the
		// screen should be started through getCallingIntent.
		Double latitude = extras.getDouble(EXTRA_LATITUDE);
		Double longitude = extras.getDouble(EXTRA_LONGITUDE);
		
		mExpandableList = (ExpandableListView) findViewById(android.R.id.list);
		
		// This button lets the user type a code even when the list does show results.
		findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOtherDialog(R.string.introduce_parking_place_txt_with_results);
			}
		});
		
		//Services call
		try {
			// If getInstance throws MyException, the user is sent to MainMenuActivity; CLEAR_TOP
			// removes any activities above it when it is already in the task.
			ModelController model = ModelController.getInstance();
			// Results arrive through onPlacesReceived, which posts its work to the UI thread, so
			// the controller may call it from any thread.
			model.getPlaces(PayByPhoneFeeListActivity.this,latitude, longitude, false);
		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			e.printStackTrace();
		}
	}


	@Override
	public void onPlacesReceived(final List<Places> places) {
		runOnUiThread(new Runnable () {
			@Override
			public void run() {
				// Nothing is shown once the user has left the screen.
				if (isFinishing()) return;
				// A failed request gives null: the server error is shown, and a code can still be typed.
				if (places == null) {
					new AlertDialog(PayByPhoneFeeListActivity.this, R.string.server_error).show();
					return;
				}
				// Empty means every group has zero places, and an empty list also counts. For
				// example, groups with 0 and 0 places open the dialog, while groups with 0 and 3
				// places fill the list.
				boolean empty = true;
				for (Places placesItem: places) {
					if (placesItem.getPlaces().size() > 0) {
						empty = false;
						break;
					}
				}
				if (!empty)	{
					updateUI(places);
				} else {
					showOtherDialog(R.string.introduce_parking_place_txt);
				}
			}
		});
	}
	
	/**
	 * A tapped child is the String shown in its row, and it is forwarded unchanged; returning true
	 * marks the click as handled.
	 */
	private void updateUI(final List<Places> places) {
		final PlacesExpandableAdapter pea = new PlacesExpandableAdapter(this, places);
		mExpandableList.setAdapter(pea);
		mExpandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent intent = PayByPhoneFeeDetailActivity.getCallingIntent(PayByPhoneFeeListActivity.this, (String)pea.getChild(groupPosition, childPosition));
				PayByPhoneFeeListActivity.this.startActivity(intent);
				return true;
			}
		});
	}
	
	/**
	 * Maps each Places entry to a group labelled by getRange, with its getPlaces entries as the
	 * children; it keeps the caller's list, not a copy.
	 */
	public class PlacesExpandableAdapter extends BaseExpandableListAdapter {
		private List<Places> places;
		private Context context;
		public PlacesExpandableAdapter(Context context, List<Places> places) {
			this.places = places;
			this.context = context;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return places.get(groupPosition).getPlaces().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every id is 0 and hasStableIds returns false, so the list cannot rely on ids to
			// track rows.
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return places.get(groupPosition).getPlaces().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return places.get(groupPosition).getRange();
		}

		@Override
		public int getGroupCount() {
			return places.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View conView, ViewGroup parent) {
			if (conView == null) {
				conView = LayoutInflater.from(context).inflate(R.layout.list_paybyphone_child_element, null);
			}
			// Children are cast to String, so getPlaces must hold strings or binding throws
			// ClassCastException.
			String child = (String)getChild(groupPosition, childPosition);
			((TextView)conView.findViewById(R.id.child_text)).setText(child);
			return conView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View conView, ViewGroup parent) {
			if (conView == null) {
				conView = LayoutInflater.from(context).inflate(R.layout.list_paybyphone_parent, null);
			}
			// The group's range fills the format argument of the parkings_in_m string.
			String parentRange = String.format(context.getResources().getString(R.string.parkings_in_m), getGroup(groupPosition));
			((TextView)conView.findViewById(R.id.parent_text)).setText(parentRange);
			
			ExpandableListView expandable = ((ExpandableListView)parent);
			// The group is expanded each time its header is bound, so every group shows its places
			// open.
			expandable.expandGroup(groupPosition);
			return conView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
}
