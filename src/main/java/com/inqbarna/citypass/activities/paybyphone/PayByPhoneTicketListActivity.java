/*
 * Lists the user's parking tickets, opening the detail screen for a tapped one or the fee list for
 * a new ticket. The tickets arrive as a Serializable extra and are saved into the instance state.
 * The coordinates are read from the launching intent each time the new-ticket button is tapped.
 * ListTicketsAdapter shares the same list object, so click positions index the tickets actually
 * shown.
 */
package com.inqbarna.citypass.activities.paybyphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.model.FeeTicket;
import com.inqbarna.citypass.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PayByPhoneTicketListActivity extends SherlockFragmentActivity {
	
	/**
	 * Loaded in onCreate and written back in onSaveInstanceState; getCallingIntent stores an
	 * ArrayList, so the cast to Serializable there holds.
	 */
	private List<FeeTicket> feeTickets;
	
	private static final String EXTRA_TICKETS = "extraTickets";
	/**
	 * These keys match PayByPhoneFeeListActivity's, and onCreate forwards the values to it.
	 */
	private static final String EXTRA_LATITUDE = "extraLatitude";
	private static final String EXTRA_LONGITUDE = "extraLongitude";
	
	public static Intent getCallingIntent(Activity context, ArrayList<FeeTicket> feeTickets, Double latitude, Double longitude) {
		Intent i = new Intent(context, PayByPhoneTicketListActivity.class);
		i.putExtra(EXTRA_TICKETS, feeTickets);
		i.putExtra(EXTRA_LATITUDE, latitude);
		i.putExtra(EXTRA_LONGITUDE, longitude);
		return i;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_phone_list_tickets);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.parking_payment);
		actionBar.setIcon(R.drawable.logo2);
		
		if (savedInstanceState == null){
			feeTickets = (List<FeeTicket>) getIntent().getExtras().getSerializable(EXTRA_TICKETS);
		} else {
			feeTickets = (List<FeeTicket>) savedInstanceState.getSerializable(EXTRA_TICKETS);
		}
		
		findViewById(R.id.button_new_ticket).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The coordinates come from the launching intent, not the saved bundle; getDouble
				// yields 0.0 for a missing key.
				PayByPhoneTicketListActivity.this.startActivity(PayByPhoneFeeListActivity.getCallingIntent(PayByPhoneTicketListActivity.this, getIntent().getExtras().getDouble(EXTRA_LATITUDE), getIntent().getExtras().getDouble(EXTRA_LONGITUDE)));
			}
		});
		
		ListView lv = (ListView) findViewById(R.id.listTickets);
		lv.setAdapter(new ListTicketsAdapter(feeTickets));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position indexes feeTickets directly, the same list the adapter draws.
				Intent i = PayByPhoneTicketDetailActivity.getCallingIntent(PayByPhoneTicketListActivity.this, feeTickets.get(position));
				PayByPhoneTicketListActivity.this.startActivity(i);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putSerializable(EXTRA_TICKETS, (Serializable)feeTickets);
	}
	
	private class ListTicketsAdapter extends BaseAdapter {
		private List<FeeTicket> tickets;
		public ListTicketsAdapter(List<FeeTicket> tickets) {
			this.tickets = tickets;
		}
		@Override
		public int getCount() {
			return tickets.size();
		}

		@Override
		public FeeTicket getItem(int arg0) {
			return tickets.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every id is 0; the click listener uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled row views are reused. Each row shows the car plate with the place name
				// in parentheses, and the end time as dd/MM/yyyy, "at", then HH:mm.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pay_by_phone_ticket_row, null);
			}
			FeeTicket ft = getItem(position);
			((TextView)convertView.findViewById(R.id.car_plate)).setText(ft.getCarPlate() + " (" + ft.getPlaceName() + ")");
			((TextView)convertView.findViewById(R.id.end_time)).setText(Utils.calendar2FormattedString(ft.getEndTime(), "dd/MM/yyyy", getResources().getString(R.string.at), "HH:mm"));
			return convertView;
		}
		
	}
}
