/*
 * Shows a parking ticket with a spinner of extension options, and submits the chosen extension
 * through ModelController. The ticket and the option list come in as intent extras built by
 * getCallingIntent, and onSaveInstanceState keeps them when the activity is recreated. The
 * spinner's selection drives the displayed amount. The OK button sends the selected option's
 * duration and amount with the user id and the ticket's fee id. The result is handled on the UI
 * thread: it shows either an error dialog or a success dialog whose dismissal returns to the main
 * menu and schedules reminder alarms, each saved as JSON in the controller's alarm store and
 * registered with AlarmManagerBroadcastReceiver.
 */
package com.inqbarna.citypass.activities.paybyphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.adapters.DurationAdapter;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.FeeDetail;
import com.inqbarna.citypass.model.FeeTicket;
import com.inqbarna.citypass.receivers.AlarmManagerBroadcastReceiver;
import com.inqbarna.citypass.ui.AlertDialog;
import com.inqbarna.citypass.ui.PopUpPBPError;
import com.inqbarna.citypass.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayByPhoneExtendActivity extends SherlockFragmentActivity {

	/**
	 * Extension options shown in the spinner; spinner position i maps to element i of this list,
	 * and the selection listener relies on that.
	 */
	private ArrayList<FeeDetail> feeDetail;
	/**
	 * Ticket being extended; its fee id is sent with the request, and its place name is reused in
	 * the success message.
	 */
	private FeeTicket feeTicket;

	/**
	 * These keys are shared by the launching intent and the saved-state bundle, so onCreate reads
	 * either source the same way.
	 */
	private static final String EXTRA_FEE_DETAIL = "extraFeeDetail";
	private static final String EXTRA_FEE_TICKET = "extraFeeTicket";

	/**
	 * Builds the intent this activity expects; onCreate reads both extras without null checks, so
	 * callers must supply them.
	 */
	public static Intent getCallingIntent(Activity context, ArrayList<FeeDetail> feeDetail, FeeTicket feeTicket) {
		Intent intent = new Intent(context, PayByPhoneExtendActivity.class);
		intent.putParcelableArrayListExtra(EXTRA_FEE_DETAIL, feeDetail);
		intent.putExtra(EXTRA_FEE_TICKET, feeTicket);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_phone_extend_ticket);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.parking_payment);
		actionBar.setIcon(R.drawable.logo2);

		// A fresh launch reads from the intent; a recreated activity reads the copies stored by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			feeDetail = getIntent().getExtras().getParcelableArrayList(EXTRA_FEE_DETAIL);
			feeTicket = (FeeTicket) getIntent().getExtras().getSerializable(EXTRA_FEE_TICKET);
		} else {
			feeDetail = savedInstanceState.getParcelableArrayList(EXTRA_FEE_DETAIL);
			feeTicket = (FeeTicket) savedInstanceState.getSerializable(EXTRA_FEE_TICKET);
		}

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOkButtonClicked();
			}
		});

		// These calls must come after the fields are filled, since both read the ticket and the
		// option list.
		initTicketData(feeTicket);
		initDetailData(feeDetail);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelableArrayList(EXTRA_FEE_DETAIL, feeDetail);
		bundle.putSerializable(EXTRA_FEE_TICKET, feeTicket);
	}

	private void initTicketData(FeeTicket feeTicket) {
		((TextView) findViewById(R.id.place_txt)).setText(feeTicket.getPlaceName());

		int maxDuration = feeTicket.getMaxDuration();
		// A non-positive max duration leaves the max-duration text as the layout defines it.
		if (maxDuration > 0) {
			((TextView) findViewById(R.id.max_duration_txt)).setText("" + maxDuration);
		}

		((TextView) findViewById(R.id.car_plate_txt)).setText(feeTicket.getCarPlate());

		((TextView) findViewById(R.id.rate_type_txt)).setText(feeTicket.getFeeTypeName());

		((TextView) findViewById(R.id.ending_txt)).setText(Utils.calendar2FormattedString(feeTicket.getEndTime(),
				"dd/MM/yyyy", getResources().getString(R.string.at), "HH:mm"));
	}

	private void initDetailData(final ArrayList<FeeDetail> feeDetail) {
		Spinner durationSpinner = (Spinner) findViewById(R.id.ending_spinner);
		// DurationAdapter displays the same list that the listener below indexes, so the adapter
		// and the list must stay in step.
		durationSpinner.setAdapter(new DurationAdapter(this, R.layout.list_item, feeDetail));

		durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateAmountData(feeDetail.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Uses Double.toString, so an amount of 2.5 shows as 2.5, unlike the two-decimal format in the
	 * success dialog.
	 */
	private void updateAmountData(FeeDetail feeDetail) {
		((TextView) findViewById(R.id.amount_txt)).setText(Double.toString(feeDetail.getAmount()));
	}

	private void onOkButtonClicked() {

		// The progress dialog is dismissed either in the callback or in the catch below, whichever
		// path runs.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.loading_data));
		pd.show();

		try {
			// The amount is read here so the success message reports the value that was sent, even
			// if the spinner changes later.
			final double amount = ((FeeDetail) ((Spinner) findViewById(R.id.ending_spinner)).getSelectedItem()).getAmount();
			// The callback's handling is posted with runOnUiThread, so dialogs are created on the
			// UI thread whatever thread delivers the result.
			ModelController.getInstance().ExtendGET(new ModelController.OnExtend() {
                @Override
                public void onExtendTicket(final int errorCode, final FeeTicket ticket) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            // A null ticket with code -300 shows a generic server-error alert and
                            // closes the activity once the alert is dismissed.
                            if ((ticket == null) && (errorCode == -300)) {
                                AlertDialog alert
                                        = new AlertDialog(PayByPhoneExtendActivity.this, R.string.server_error);
                                alert.setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }
                                );
                                alert.show();
                            } else {
                                // Any other code with a null ticket is passed to PopUpPBPError,
                                // and the activity stays open.
                                if ((ticket == null) && (errorCode != -300)) {
                                    PopUpPBPError pbpError = new PopUpPBPError(PayByPhoneExtendActivity.this, errorCode);
                                    pbpError.show();
                                } else {
                                    // A non-null ticket means success; the message combines the
                                    // original ticket's place name with the returned ticket's new
                                    // end time and the amount read earlier, so 1.5 prints as
                                    // 1.50€.
                                    final Dialog d = new Dialog(PayByPhoneExtendActivity.this, R.style.MyDialog);
                                    d.setContentView(R.layout.pop_up_pay_by_phone);
                                    ((TextView) d.findViewById(R.id.title)).setText(R.string.parking_ticket_extended);
                                    ((TextView) d.findViewById(R.id.text2)).setText(
                                            PayByPhoneExtendActivity.this.feeTicket.getPlaceName() + ": " +
                                                    PayByPhoneExtendActivity.this.getResources().getString(R.string.end_at) + " " +
                                                    Utils.calendar2FormattedString(ticket.getEndTime(), "dd/MM/yyyy",
                                                            PayByPhoneExtendActivity.this.getResources().getString(R.string.at), "HH:mm") + "." +
                                                    " " + PayByPhoneExtendActivity.this.getResources().getString(R.string.final_amount_paid) + " " +
                                                    String.format("%.2f\u20ac", amount));
                                    // The settings button is hidden; the skip button only
                                    // dismisses the dialog, which runs the dismiss handler below.
                                    d.findViewById(R.id.go_settings).setVisibility(View.GONE);
                                    d.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();
                                        }
                                    });
                                    // However the dialog is dismissed, this handler returns to the
                                    // main menu and schedules the reminders the user has enabled.
                                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent i = new Intent(PayByPhoneExtendActivity.this, MainMenuActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            // Each enabled reminder is scheduled separately, in
                                            // the order 10, 15 and 5 minutes before the new end
                                            // time, and each one appends its own JSON entry.
                                            if (ModelController.initInstance().getPayByPhoneController().alert10()) {
                                                setAlarm(ticket, "10", -10);
                                            }
                                            if (ModelController.initInstance().getPayByPhoneController().alert15()) {
                                                setAlarm(ticket, "15", -15);
                                            }
                                            if (ModelController.initInstance().getPayByPhoneController().alert5()) {
                                                setAlarm(ticket, "5", -5);
                                            }
                                        }
                                    });
                                    d.show();
                                }
                            }
                        }
                    });
                }
            }, ModelController.getInstance().getPayByPhoneController().getUserId(), feeTicket.getFeeId(),
            ((FeeDetail) ((Spinner) findViewById(R.id.ending_spinner)).getSelectedItem()).getDuration(), amount);
		} catch (ModelController.MyException e) {
			// A controller failure dismisses the progress dialog and returns to the main menu with
			// CLEAR_TOP.
			pd.dismiss();
			Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}

	}
	/**
	 * Appends one alarm record to the JSON array string held by the controller; it reads, appends
	 * and writes back in sequence, so the stored string must be empty or a JSON array.
	 */
	private void addAlarmToSharedPrefs(Calendar timeAlert, int ticketId, String minutesLeft){
		JSONObject obj = new JSONObject();
		try {
			// Stores the trigger time in epoch milliseconds with the minutes label and the fee id,
			// for example date, "10" and the ticket's fee id.
			obj.put("date", timeAlert.getTimeInMillis());
			obj.put("minutesLeft", minutesLeft);
			obj.put("ticketID", ticketId);			
			JSONArray array;
			// An empty stored string starts a new array; anything else is parsed, and a malformed
			// string throws JSONException, so this alarm is not saved.
			if(ModelController.getInstance().getPayByPhoneController().getAlarms().equals(""))
				array = new JSONArray();
			else
				array = new JSONArray(ModelController.getInstance().getPayByPhoneController().getAlarms());
			
			array.put(obj);
			ModelController.getInstance().getPayByPhoneController().setAlarms(array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ModelController.MyException e) {
			// On a controller failure the record is not saved and the user is sent to the main
			// menu; setAlarm still registers the system alarm afterwards.
			Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
			e.printStackTrace();
		}
	}
	/**
	 * minutesLeft is the label that is stored and passed to the receiver, and minutesRest is the
	 * signed offset applied to the end time; callers pass matching pairs such as "10" and -10.
	 */
	private void setAlarm(FeeTicket ticket, String minutesLeft, int minutesRest){
		// The end time is cloned so the offset does not move the ticket's own end time, which the
		// later alarms for the same ticket also start from.
		Calendar timeAlert = (Calendar) ticket.getEndTime().clone();
		// For an end time of 18:00 and minutesRest of -10, the alarm falls at 17:50; Calendar.add
		// rolls over hours and days as needed.
		timeAlert.add(Calendar.MINUTE, minutesRest);
		addAlarmToSharedPrefs(timeAlert, ticket.getFeeId(), minutesLeft);
		// The record is saved before the system alarm is registered, and both are keyed by the
		// ticket's fee id.
		AlarmManagerBroadcastReceiver.addAlarm(this, timeAlert.getTimeInMillis(), minutesLeft, ticket.getFeeId());

	}

}
